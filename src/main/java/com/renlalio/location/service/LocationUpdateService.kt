package com.renlalio.location.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.wayz.location.WzLocation
import com.wayz.location.WzLocationClient
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * Keeps locating while it runs: every fix goes to the observers and, with a logged-in user, to
 * the server, so friends and tracks see it.
 */
class LocationUpdateService : Service() {

    private var client: WzLocationClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Without a location permission the client stays silent; HomeActivity restarts this
        // service once the permission is granted.
        client = WzLocationClient(this).apply {
            setLocationListener { location -> onLocation(location) }
            startLocation()
        }
    }

    override fun onDestroy() {
        client?.stopLocation()
        client = null
        super.onDestroy()
    }

    private fun onLocation(location: WzLocation) {
        locationLiveData.value = location
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        LocationNetworkUtil.sendPostSecret(
            "http://server.example/location/position/upload",
            mapOf(
                "user_id" to userId,
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "address" to (location.address ?: "")
            ),
            { iLog(it, "位置上传") },
            { eLog(it, "位置上传失败") }
        )
    }

    companion object {
        private val locationLiveData = MutableLiveData<WzLocation>()

        fun observe(owner: LifecycleOwner, observer: Observer<WzLocation>) {
            locationLiveData.observe(owner, observer)
        }
    }
}
