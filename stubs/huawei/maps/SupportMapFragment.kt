// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private var map: HuaweiMap? = null
    private val pending = mutableListOf<OnMapReadyCallback>()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapCanvasView(inflater.context).also { map = HuaweiMap(it).apply { it.map = this } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pending.forEach { deliver(it) }
        pending.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map = null
    }

    /** The callback gets the map on the main thread, once this fragment's view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (map != null) deliver(callback) else pending.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        handler.post { map?.let { callback.onMapReady(it) } }
    }
}
