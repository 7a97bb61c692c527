/*
 * Loads the friend list and publishes it, with the user's own row first, through the shared
 * userDataModel; it also sends friend edits (delete, visibility, remark). Network callbacks
 * publish with postValue, while removeFriend and setRemarks set value directly and so must run on
 * the main thread. myselfUserBean and userDataModel live in the companion object, so every
 * instance and every observer share one list.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.location.bean.UserBean

class HomeViewModel : ViewModel() {

    fun requestFriendData(userId: Int) {
        postLocation("http://server.example/location/friend/list", mapOf("user_id" to userId), {
            val friends = it.dataList<UserBean>()
            // The own row's id and mobile are refreshed from the stored user before publishing, on
            // both success and failure, so the first row matches the current login.
            updateMyself()
            userDataModel.postValue(listOf(myselfUserBean) + friends)
        }, {
            eLog(it, "好友列表")
            updateMyself()
            // On failure the list still holds the user's own row, so observers always get at least
            // one entry.
            userDataModel.postValue(listOf(myselfUserBean))
        })
    }

    /**
     * Drops all friend rows and keeps only the own row; that row's id and mobile are not refreshed
     * here.
     */
    fun resetData() {
        userDataModel.postValue(listOf(myselfUserBean))
    }

    fun requestDeleteFriends(userId: Int, friendId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/friend/delete",
            mapOf("user_id" to userId, "friend_id" to friendId),
            { ok() }, fail
        )
    }

    /**
     * Switches whether the friend may see the user's position.
     */
    fun requestNotSeeFriends(userId: Int, userBean: UserBean, ok: () -> Unit, fail: (String) -> Unit) {
        // have is the state after the switch: if the friend can currently see the user, look asks
        // for not seeing. The local bean changes only once the server accepts.
        val have = !userBean.friendHavePermission()
        postLocation(
            "http://server.example/location/friend/permission",
            mapOf("user_id" to userId, "friend_id" to userBean.user_id, "look" to userBean.permissionToInt(have)),
            {
                userBean.setFriendPermission(have)
                ok()
            }, fail
        )
    }

    fun requestModifyRemarks(userId: Int, friendId: Int, remark: String, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/friend/remark",
            mapOf("user_id" to userId, "friend_id" to friendId, "remark" to remark),
            { ok() }, fail
        )
    }

    /**
     * With no stored user the own row is left unchanged.
     */
    private fun updateMyself() {
        UserInfo2.getUserInfo()?.let {
            myselfUserBean.user_id = it.user_id
            myselfUserBean.user_mobile = it.user_mobile
        }
    }

    companion object {
        /**
         * The user's own row; its position is filled from the location service.
         */
        val myselfUserBean = UserBean()

        /**
         * The user's own row first, then the friends.
         */
        val userDataModel = MutableLiveData<List<UserBean>>()

        fun removeFriend(bean: UserBean) {
            // Compares by identity, so only that exact bean object is removed and an equal copy
            // would stay. Assigning a new list is what notifies observers.
            userDataModel.value = userDataModel.value?.filter { it !== bean }
        }

        fun setRemarks(bean: UserBean, remark: String) {
            bean.setRemark(remark)
            // toList builds a new list holding the same beans, so observers get a new value after
            // the bean's remark is changed in place.
            userDataModel.value = userDataModel.value?.toList()
        }
    }
}
