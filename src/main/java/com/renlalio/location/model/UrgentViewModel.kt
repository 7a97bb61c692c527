/*
 * Wraps the urgent-contact requests: listing, adding and deleting by phone for a user, plus
 * sending a help message. Each goes through postLocation, so ok runs only for a code-200 reply,
 * and every other outcome reaches fail as text.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.renlalio.location.bean.UrgentBean

class UrgentViewModel : ViewModel() {

    fun requestGetUrgentList(userId: Int, ok: (List<UrgentBean>) -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/urgent/list",
            mapOf("user_id" to userId),
            { ok(it.dataList()) }, fail
        )
    }

    /**
     * Contacts are added and deleted by phone number, not by the bean's id.
     */
    fun requestAddUrgent(userId: Int, phone: String, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/urgent/add",
            mapOf("user_id" to userId, "fred_phone" to phone),
            { ok() }, fail
        )
    }

    fun requestDeleteUrgent(userId: Int, phone: String, ok: () -> Unit, fail: (String) -> Unit) {
        postLocation(
            "http://server.example/location/urgent/delete",
            mapOf("user_id" to userId, "fred_phone" to phone),
            { ok() }, fail
        )
    }

    /**
     * Sends a help message to every urgent contact; ok gets the server's message.
     */
    fun requestSendHelp(userId: Int, ok: (String) -> Unit, fail: (String) -> Unit) {
        // When the reply has no msg, ok receives 求助信息已发送 instead.
        postLocation(
            "http://server.example/location/urgent/help",
            mapOf("user_id" to userId),
            { ok(it.optString("msg", "求助信息已发送")) }, fail
        )
    }
}
