/*
 * Fetches two texts built by the server, the share text and an invite SMS for a mobile, and passes
 * the reply's data string to ok.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2

class MyViewModel : ViewModel() {

    /**
     * The share text (with its download link) for this app.
     */
    fun requestShareLink(ok: (String) -> Unit, fail: (String) -> Unit) {
        // Without a stored user the id sent is 0; package sends this app's package name.
        postLocation(
            "http://server.example/location/share/link",
            mapOf(
                "user_id" to (UserInfo2.getUserInfo()?.user_id ?: 0),
                "package" to BaseConstant.context.packageName
            ),
            { ok(it.optString("data")) }, fail
        )
    }

    /**
     * The invite SMS text for the given mobile.
     */
    fun requestGetMsgAddress(phone: String, ok: (String) -> Unit, fail: (String) -> Unit) {
        // optString yields an empty string when data is absent, so ok may receive "" instead of
        // fail being called.
        postLocation(
            "http://server.example/location/share/inviteText",
            mapOf("mobile" to phone),
            { ok(it.optString("data")) }, fail
        )
    }
}
