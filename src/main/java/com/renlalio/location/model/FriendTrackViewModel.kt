/*
 * Requests a friend's track for a time window through postLocation and passes the points parsed
 * from the reply's data array to ok; every failure reaches fail as a message.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.renlalio.location.bean.PathBean

class FriendTrackViewModel : ViewModel() {

    /**
     * The friend's track between start and end (epoch millis).
     */
    fun requestFriendTrack(
        userId: Int,
        friendId: Int,
        start: Long,
        end: Long,
        ok: (List<PathBean>) -> Unit,
        fail: (String) -> Unit
    ) {
        // A reply with no data array gives ok an empty list rather than a failure.
        postLocation(
            "http://server.example/location/position/track",
            mapOf("user_id" to userId, "friend_id" to friendId, "start_time" to start, "end_time" to end),
            { ok(it.dataList()) }, fail
        )
    }
}
