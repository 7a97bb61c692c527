package com.renlalio.location.bean

import com.renlalio.baselibrary.bean.UserInfo2
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * One message of /location/message/list. type: 1 friend request, 2 urgent, 3 system, 4 place;
 * status: 1 unhandled, 2 agreed, 3 rejected.
 */
class MessageBean {
    var id = 0
    var sendout_user_id = 0
    var receive_user_id = 0
    var type = 0
    var status = 0
    var textContent = ""
    var update_time = ""

    /**
     * update_time ("yyyy-MM-dd HH:mm:ss", UTC+8) as epoch millis; 0 when it cannot be read.
     */
    val lastUpdateTime: Long
        get() = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
                timeZone = TimeZone.getTimeZone("GMT+8")
            }.parse(update_time)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }

    val isAgree: Boolean
        get() = status == 2

    val isMySelfSend: Boolean
        get() = sendout_user_id == UserInfo2.getUserInfo()?.user_id
}
