/*
 * Lets the user pick a place on an HMS map and hands it back to the calling screen as an activity
 * result. Each edit in the search box starts a coroutine that queries SearchPoiApi with the
 * keyword and the current cityName. The results flow through tipListLiveData into TipTextAdapter's
 * suggestion list. Tapping a suggestion stores it in choiceResultLiveData, whose observer
 * recentres the map, replaces the single marker and updates cityName, which stays in step with the
 * city EditText in both directions. Submit packs the chosen address and its longitude and latitude
 * strings into the result Intent, which callers read back with the companion getters.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.wzpoi.SearchPoiApi
import com.renlalio.location.wzpoi.SearchPoiResult
import kotlinx.coroutines.launch

class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {

    /**
     * The submit handler writes these extra keys, and a caller reads them from the returned result
     * Intent with the getters below. Each getter returns null when the intent is null or the extra
     * is absent, and the coordinates come back as strings, not numbers.
     */
    companion object {
        private const val ADDRESS_KEY = "address_k"
        private const val LONGITUDE_KEY = "longitude_k"
        private const val LATITUDE_KEY = "latitude_k"

        /**
         * 获取地址
         */
        fun getAddress(intent: Intent?) = intent?.getStringExtra(ADDRESS_KEY)

        /**
         * 获取经度
         */
        fun getLongitude(intent: Intent?) = intent?.getStringExtra(LONGITUDE_KEY)

        /**
         * 获取纬度
         */
        fun getLatitude(intent: Intent?) = intent?.getStringExtra(LATITUDE_KEY)
    }


    /**
     * Stays null until getMapAsync delivers the map, so every use goes through a safe call, and
     * camera moves requested before then are silently skipped.
     */
    private var hMap: HuaweiMap? = null
    /**
     * Resolved on first use in onCreate, after super.onCreate has inflated the layout given to the
     * constructor; touching it earlier would find no fragment.
     */
    private val mapView: SupportMapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.mapViewFragment) as SupportMapFragment
    }

    /**
     * City that scopes each search. Location updates, a chosen suggestion and the city EditText
     * all write it, and the observer in onCreate mirrors it back into that EditText.
     */
    val cityName = MutableLiveData<String>()

    // tip 输入提示
    val tipListLiveData = MutableLiveData<List<SearchPoiResult>>()

    // 选中的结果
    private val choiceResultLiveData = MutableLiveData<SearchPoiResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Work that needs the map waits for this callback. Location updates only seed cityName and
        // move the camera while cityName is still empty, so once a city is set, later updates no
        // longer move the map.
        mapView.getMapAsync { hMap ->
            iLog("地图加载完成")
            this.hMap = hMap
            gotoMyLocation()
            LocationUpdateService.observe(this) {
                if (cityName.value.isNullOrEmpty()) {
                    cityName.value = it.city
                    hMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                }
            }
        }

        initListener()

        findViewById<RecyclerView>(R.id.inputTipRecyclerView).layoutManager = LinearLayoutManager(this)

        // The click action hides the list and the keyboard before publishing the selection, so the
        // map is uncovered when the observer in initListener moves it.
        val adapter = TipTextAdapter()
        findViewById<RecyclerView>(R.id.inputTipRecyclerView).adapter = adapter
        adapter.itemClickAction = {
            findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
            hintKeyword()
            choiceResultLiveData.value = it
        }

        // A null or empty result hides the panel instead of showing an empty list.
        tipListLiveData.observe(this) {
            if (it.isNullOrEmpty()) {
                findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
                return@observe
            }
            findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.VISIBLE
            adapter.setData(it)
        }

        // 城市输入与 cityName 同步
        findViewById<EditText>(R.id.cityNameEt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Empty text is ignored, so clearing the field keeps the previous cityName. The
            // inequality check stops the observer below from setting the same text again.
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    if (cityName.value != s.toString()) {
                        cityName.value = s.toString()
                    }
                }
            }

        })
        // Writes only when the text differs, which breaks the watcher-to-LiveData-to-EditText loop
        // with the watcher above.
        cityName.observe(this) {
            if (it != findViewById<EditText>(R.id.cityNameEt).text.toString()) {
                findViewById<EditText>(R.id.cityNameEt).setText(it)
            }
        }
    }

    private fun initListener() {

        // 输入变化
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every non-empty edit launches its own search. Clearing the field only hides the
            // list, and no search is sent.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
                } else {
                    search(s.toString())
                }
            }

        })

        // Acts only on key up, so the down event returns false and one Enter press gives one
        // search; returning true consumes the event.
        findViewById<EditText>(R.id.searchEditText).setOnKeyListener { v, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event?.action == KeyEvent.ACTION_UP)) {
                hintKeyword()
                val keyWord = findViewById<EditText>(R.id.searchEditText)?.text?.toString()
                keyWord?.let { search(it) }
                true
            } else false
        }

        findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            gotoMyLocation()
        }

        // Holds at most one marker, because it is emptied before each add. It lives in this
        // closure rather than in a field.
        val markers = arrayListOf<Marker>()
        choiceResultLiveData.observe(this) {
            if (it == null) return@observe
            // The city comes from the second entry of address.content; if that entry or its name
            // is missing, nothing below runs, not even the camera move. geoPoint is read as
            // "longitude,latitude": "116.4,39.9" gives lonLat [116.4, 39.9] and LatLng(39.9,
            // 116.4).
            it.address?.content?.getOrNull(1)?.name?.let { city ->
                cityName.value = city
                val geoPoint = it.geoPoint ?: return@observe
                val lonLat = geoPoint.split(",").map { part ->
                    part.toDouble() }
                hMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lonLat[1], lonLat[0])))
                markers.forEach { marker ->
                    marker.remove()
                }
                markers.clear()
                val markerOption =
                    MarkerOptions().title("已选择").position(LatLng(lonLat[1], lonLat[0]))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_1))
                // If the map is not ready, the observer returns here and markers stays empty.
                markers.add(hMap?.addMarker(markerOption) ?: return@observe)
            }
        }

        // Submit needs a selection, and with a null geoPoint the click does nothing and the screen
        // stays open. The address extra is the result name followed by the address name in
        // parentheses. The coordinates are the raw split strings, longitude first.
        findViewById<TextView>(R.id.submit).setOnClickListener {
            // 经纬度，地址，返回到上个界面
            val result = choiceResultLiveData.value
            if (result == null) {
                toast("请先选择地址")
                return@setOnClickListener
            }
            val city = result.name
            val title = result.address?.name
            val geoPoint = result.geoPoint
            geoPoint?.let { g ->
                val latLon = g.split(",")
                val intent = Intent().apply {

                    putExtra(ADDRESS_KEY, "$city($title)")
                    putExtra(LONGITUDE_KEY, latLon[0])
                    putExtra(LATITUDE_KEY, latLon[1])
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Hides the keyboard for whichever view has focus. With no focused view the token is null.
     */
    private fun hintKeyword() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Runs in lifecycleScope, so a pending search is cancelled when the activity is destroyed.
     */
    private fun search(keyWord: String) {
        lifecycleScope.launch {
            searchTips(keyWord)
        }
    }

    /**
     * Moves the camera to LocationFragment's last location only when both coordinates exist and
     * the map is ready; otherwise it does nothing.
     */
    private fun gotoMyLocation() {
        LocationFragment.getLastLocation()?.longitude?.let { longitude ->
            LocationFragment.getLastLocation()?.latitude?.let { latitude ->
                hMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            latitude, longitude
                        )
                    )
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)

    }

    /**
     * Shows each result's name as one row. setData replaces the whole list and redraws every row.
     */
    class TipTextAdapter : RecyclerView.Adapter<BaseViewHolder>() {

        private val listData = arrayListOf<SearchPoiResult>()
        var itemClickAction: ((SearchPoiResult) -> Unit)? = null

        fun setData(list: List<SearchPoiResult>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_tip_inputtext, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val tip = listData[position]
            holder.setText(R.id.tipInputText, tip.name.toString())
            // The listener captures the tip bound at this position, so rebinding a recycled holder
            // swaps in the current item.
            holder.itemView.setOnClickListener {
                itemClickAction?.invoke(tip)
            }
        }

        override fun getItemCount() = listData.size

    }

}

/**
 * 根据关键词搜索输入提示
 */
private suspend fun ChoiceAddressActivity.searchTips(keyWord: String) {
    // Searches with an empty city when cityName has no value yet. On success the list replaces the
    // suggestions. On failure the stack trace is logged and the current suggestions stay.
    SearchPoiApi.search(keyWord, cityName.value ?: "")
        .onSuccess { tipListLiveData.value = it }
        .onFailure { eLog(it.stackTraceToString(), "地点搜索失败") }
}
