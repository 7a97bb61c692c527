/*
 * Pages through messages of one type and answers friend requests (agree sends the friend's id,
 * reject does not), each through postLocation with callbacks. The companion keeps
 * newestMessageTime, which all instances share and which only moves forward.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment

class MessageViewModel : ViewModel() {

    fun requestMessage(
        type: MessageFragment.MessageType,
        userId: Int,
        page: Int,
        ok: (List<MessageBean>) -> Unit,
        fail: (String) -> Unit
    ) {
        // Each page holds up to PAGE_SIZE messages; page is sent exactly as given.
        postLocation(
            "http://server.example/location/message/list",
            mapOf("user_id" to userId, "type" to type.id, "page" to page, "size" to PAGE_SIZE),
            { ok(it.dataList()) }, fail
        )
    }

    fun requestAgree(userId: Int, messageId: Int, friendId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/message/agree",
            mapOf("user_id" to userId, "message_id" to messageId, "friend_id" to friendId),
            { ok() }, fail
        )
    }

    fun requestReject(userId: Int, messageId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/message/reject",
            mapOf("user_id" to userId, "message_id" to messageId),
            { ok() }, fail
        )
    }

    companion object {
        private const val PAGE_SIZE = 20

        /**
         * The update time of the newest message shown so far (epoch millis).
         */
        val newestMessageTime = MutableLiveData(0L)

        /**
         * Keeps the maximum: calls with 1000 then 500 leave 1000. A parse failure's 0 never lowers
         * it. The value is set directly, so call this on the main thread.
         */
        fun updateOldCount(time: Long) {
            if (time > (newestMessageTime.value ?: 0L)) {
                newestMessageTime.value = time
            }
        }
    }
}
