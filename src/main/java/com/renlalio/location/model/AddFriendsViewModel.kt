package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.toast

class AddFriendsViewModel : ViewModel() {

    /**
     * Sends a friend request to the user with this mobile; the server's answer is shown either way.
     */
    fun addFriend(userId: Int, phone: String) {
        postLocation(
            "http://server.example/location/friend/add",
            mapOf("user_id" to userId, "mobile" to phone),
            { BaseConstant.context.toast(it.optString("msg", "好友请求已发送")) },
            { BaseConstant.context.toast(it) }
        )
    }
}
