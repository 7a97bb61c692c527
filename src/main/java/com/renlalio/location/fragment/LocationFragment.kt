/*
 * Shows a map with one labelled marker per entry in the shared user list, a pager of user cards,
 * and controls for locating yourself, adding friends and querying a track over a chosen time
 * range. Once the map loads, two observers are attached: the user list drives the pager, the
 * own-info panel and the markers, and each location update is cached, refreshes the labels and
 * centres the camera on the first fix. Markers are redrawn only when a hash of the users' place
 * strings changes. The companion object stores the last location as JSON plus a timestamp, which
 * the locate button reads back.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.wayz.location.WzLocation
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.bean.MyLocation
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.openVip
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.view.MosaicTextView

import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class LocationFragment : Fragment(R.layout.fragment_location_new) {
    private var currentLocationValue: WzLocation? = null

    /**
     * Set only inside the getMapAsync callback, so it stays null until the map has loaded; every
     * later map call goes through a safe call.
     */
    private var hMap: HuaweiMap? = null

    /**
     * Looked up lazily from the child fragment manager, so it must not be touched before the
     * layout holding mapViewFragment is inflated.
     */
    private val mapView: SupportMapFragment by lazy { childFragmentManager.findFragmentById(R.id.mapViewFragment) as SupportMapFragment }

    /**
     * Scoped to the host activity, so every fragment in the same activity shares this instance.
     */
    private val homeViewModel: HomeViewModel by lazy { ViewModelProvider(requireActivity()).get(HomeViewModel::class.java) }

    val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are registered only after the map is ready, so drawing markers and moving
        // the camera never run against a missing map; they are bound to viewLifecycleOwner and
        // stop when the view is destroyed.
        mapView.getMapAsync { hMap ->
            iLog("地图加载完成")
            this.hMap = hMap
            HomeViewModel.userDataModel
                .observe(viewLifecycleOwner, Observer { values ->

                    locationPagerAdapter2.setData(values)

                    this.friendsList.clear()
                    this.friendsList.addAll(values)
                    // The new list reaches drawFriendsLocation through the live data's current
                    // value, not through the argument passed here.
                    drawFriendsLocation()

                    // With two or more entries the swipeable pager is shown; with zero or one
                    // entry the fixed own-info panel takes its place.
                    if (values.size > 1) {
                        requireView().findViewById<LinearLayoutCompat>(R.id.mySelfInfo).visibility = View.GONE
                        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayoutCompat>(R.id.mySelfInfo).visibility = View.VISIBLE
                        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).visibility = View.GONE
                    }
                    val userBean = HomeViewModel.myselfUserBean
                    requireView().findViewById<TextView>(R.id.myselfLabel).text = userBean.user_mobile
                    requireView().findViewById<TextView>(R.id.lastDate).text = userBean.create_time
                    requireView().findViewById<MosaicTextView>(R.id.currentLocation).text = userBean.address
                })

            // Each fix is first written to preferences by updateLastLocation, so the locate button
            // can reuse it later even while no fix is arriving.
            LocationUpdateService.observe(viewLifecycleOwner, Observer {
                currentLocationValue = it

                updateLastLocation(it)

                val userBean = HomeViewModel.myselfUserBean
                requireView().findViewById<TextView>(R.id.myselfLabel).text = userBean.user_mobile
                requireView().findViewById<TextView>(R.id.lastDate).text = userBean.create_time
                requireView().findViewById<MosaicTextView>(R.id.currentLocation).text = userBean.address

                // Only the first pager page is rebound on each location update; the other pages
                // keep their bound data.
                locationPagerAdapter2.notifyItemChanged(0)

                // The camera follows only the first fix after the view is created; later fixes
                // leave the camera wherever the user moved it.
                if (isFirstLocation) {
                    hMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                    isFirstLocation = false
                }

                // Redraw is attempted on every fix, but drawFriendsLocation returns early unless
                // the place strings changed.
                drawFriendsLocation()
            })
        }

        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).apply {
            adapter = locationPagerAdapter2
            // Keeping three pages on each side alive lets neighbouring cards stay laid out and
            // visible at their reduced scale.
            offscreenPageLimit = 3
        }
        // Scale shrinks linearly with distance from the centre: position 0 gives 1.0, position
        // -0.5 gives 0.95, and anything at or beyond one page away is held at 0.9.
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).setPageTransformer { page, position ->
            val distance = abs(position)
            if (distance < 1) {
                val scale = 1f - (0.1f * distance)
                page.scaleX = scale
                page.scaleY = scale
            } else {
                page.scaleX = 0.9f
                page.scaleY = 0.9f
            }
        }

        initListener()

        // Two specific channel values show the sthInfo text only when
        // PagerEnum.isShowMapAptitude() is true; every other channel hides it.
        if (BaseConstant.channel == "_huawei" || BaseConstant.channel == "_xiaomi") {
            requireView().findViewById<TextView>(R.id.sthInfo).visibility = if (PagerEnum.isShowMapAptitude()) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.sthInfo).visibility = View.GONE
        }
    }

    private fun initListener() {
        // Opens the track screen for the signed-in user's own record.
        requireView().findViewById<LinearLayoutCompat>(R.id.myTrack).setOnClickListener {
            toSeeFriendTrack(requireActivity(), HomeViewModel.myselfUserBean)
        }

        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            // Only the coarse permission is checked, though both coarse and fine are requested
            // when it is missing.
            if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity?.let { hostActivity ->
                    requestPermission(
                            hostActivity,
                            arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            "当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                            921
                    )
                }
                return@setOnClickListener
            } else {
                // Marks the button selected before choosing between the cached location and the
                // provider check.
                it.isSelected = true
                // A cached location from preferences wins: the camera jumps there and no provider
                // check happens.
                getLastLocation()?.let {
                    hMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                    return@setOnClickListener
                }

                val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // With no cached location, a disabled GPS provider leads to a prompt that opens
                // the system location settings; if GPS is on, the fix is still pending and only a
                // toast is shown.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder(requireContext()).setTitle("提示")
                            .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                            .setPositiveButton("允许") { dialog, which ->
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                requireActivity().startActivityForResult(intent, 921)
                            }.setNegativeButton("不允许") { dialog, which -> }.show()
                } else {
                    toast("位置正在获取中，请稍后...")
                }
            }
        }

        locationPagerAdapter2.addFriendsAction = {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // Called by the adapter with a switcher and its no-permission layout; the click handler is
        // attached only while permission is missing, and rechecks the permission when tapped.
        locationPagerAdapter2.notPermissionAction = { notPermissionSwitcher, notPermissionLayout ->
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notPermissionLayout.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity?.let { hostActivity ->
                            requestPermission(
                                    hostActivity,
                                    arrayOf(
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    ),
                                    "获取当前位置需要定位权限，是否允许应用去申请定位权限？",
                                    921
                            )
                        }
                    }
                }
            }

            // Switch pages when the shown page does not match the current permission state
            if ((notPermissionSwitcher.currentView == notPermissionLayout) xor (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                notPermissionSwitcher.showNext()
            }
        }
        locationPagerAdapter2.toSeeAction = {
            toSeeFriendTrack(requireActivity(), it)
        }
        locationPagerAdapter2.addFriendsAction = {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // Moves the pager back one page, doing nothing on the first page.
        locationPagerAdapter2.preAction = {
            if (requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem > 0) {
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem = requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem - 1
            }
        }
        // Moves the pager forward one page, doing nothing on the last page, so the index never
        // exceeds itemCount - 1.
        locationPagerAdapter2.nextAction = {
            if (requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem < locationPagerAdapter2.itemCount - 1) {
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem = requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem + 1
            }
        }

        requireView().findViewById<ImageView>(R.id.addFriendBtn2).setOnClickListener {
            // Forwards to the other add-friend button so both open the same screen.
            requireView().findViewById<LinearLayout>(R.id.addFriendBtn).performClick()
        }
        requireView().findViewById<LinearLayout>(R.id.addFriendBtn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        requireView().findViewById<ImageView>(R.id.rili).setOnClickListener {
            // The card on the current pager page decides whose track is queried.
            val friend = locationPagerAdapter2.getCurrentItem(requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem)
            // Non-VIP users may still query their own track, since the friend is compared with
            // myselfUserBean; for anyone else they get the pay prompt.
            if (UserInfo2.isCanUseVip || friend == HomeViewModel.myselfUserBean) {
                val dialog = BottomSheetDialog(requireContext())
                dialog.setContentView(R.layout.dialog_choice_location_time)

                // One date picker and one time picker are shared by the start and end fields; each
                // tap replaces the picker's listener, so the result goes to whichever field opened
                // it.
                val dateFragment = DatePickerFragment()
                val timeFragment = TimePickerFragment()

                val startCalendar = Calendar.getInstance()
                // The range defaults to the 24 hours before now: the start is set one day back
                // here and the end is the current time.
                startCalendar.timeInMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)

                dialog.findViewById<TextView>(R.id.startYear)!!.text = "${startCalendar.get(Calendar.YEAR)}"
                // Calendar.MONTH counts from 0, so 1 is added for display; the picker's month is
                // stored as is and shown with the same +1.
                dialog.findViewById<TextView>(R.id.startMonth)!!.text = "${startCalendar.get(Calendar.MONTH) + 1}"
                dialog.findViewById<TextView>(R.id.startDay)!!.text = "${startCalendar.get(Calendar.DAY_OF_MONTH)}"
                // Hours and minutes are shown without zero padding, so 9:05 appears as "9:5".
                dialog.findViewById<TextView>(R.id.startTime)!!.text = "${startCalendar.get(Calendar.HOUR_OF_DAY)}:${startCalendar.get(Calendar.MINUTE)}"
                dialog.findViewById<ConstraintLayout>(R.id.startDate)!!.setOnClickListener {
                    dateFragment.setOnDateSetListener { year, month, dayOfMonth ->
                        dialog.findViewById<TextView>(R.id.startYear)!!.text = "$year"
                        dialog.findViewById<TextView>(R.id.startMonth)!!.text = "${month + 1}"
                        dialog.findViewById<TextView>(R.id.startDay)!!.text = "$dayOfMonth"

                        startCalendar.set(Calendar.YEAR, year)
                        startCalendar.set(Calendar.MONTH, month)
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    }
                    // Showing is posted to the main handler and guarded by isAdded, so a quick
                    // double tap cannot add the same picker twice.
                    BaseConstant.mainHandler.post {
                        if (!dateFragment.isAdded) {
                            dateFragment.show(childFragmentManager, null)
                        }
                    }
                }
                dialog.findViewById<TextView>(R.id.startTime)!!.setOnClickListener {
                    timeFragment.setOnTimeSetListener { hourOfDay, minute ->
                        dialog.findViewById<TextView>(R.id.startTime)!!.text = "$hourOfDay:$minute"
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        startCalendar.set(Calendar.MINUTE, minute)
                    }
                    BaseConstant.mainHandler.post {
                        if (!timeFragment.isAdded) {
                            timeFragment.show(childFragmentManager, null)
                        }
                    }
                }

                val endCalendar = Calendar.getInstance()
                endCalendar.timeInMillis = System.currentTimeMillis()

                dialog.findViewById<TextView>(R.id.endYear)!!.text = "${endCalendar.get(Calendar.YEAR)}"
                dialog.findViewById<TextView>(R.id.endMonth)!!.text = "${endCalendar.get(Calendar.MONTH) + 1}"
                dialog.findViewById<TextView>(R.id.endDay)!!.text = "${endCalendar.get(Calendar.DAY_OF_MONTH)}"
                dialog.findViewById<TextView>(R.id.endTime)!!.text = "${endCalendar.get(Calendar.HOUR_OF_DAY)}:${endCalendar.get(Calendar.MINUTE)}"
                dialog.findViewById<ConstraintLayout>(R.id.endDate)!!.setOnClickListener {
                    dateFragment.setOnDateSetListener { year, month, dayOfMonth ->
                        dialog.findViewById<TextView>(R.id.endYear)!!.text = "$year"
                        dialog.findViewById<TextView>(R.id.endMonth)!!.text = "${month + 1}"
                        dialog.findViewById<TextView>(R.id.endDay)!!.text = "$dayOfMonth"

                        endCalendar.set(Calendar.YEAR, year)
                        endCalendar.set(Calendar.MONTH, month)
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    }
                    BaseConstant.mainHandler.post {
                        if (!dateFragment.isAdded) {
                            dateFragment.show(childFragmentManager, null)
                        }
                    }
                }
                dialog.findViewById<TextView>(R.id.endTime)!!.setOnClickListener {
                    timeFragment.setOnTimeSetListener { hourOfDay, minute ->
                        dialog.findViewById<TextView>(R.id.endTime)!!.text = "$hourOfDay:$minute"
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        endCalendar.set(Calendar.MINUTE, minute)
                    }
                    BaseConstant.mainHandler.post {
                        if (!timeFragment.isAdded) {
                            timeFragment.show(childFragmentManager, null)
                        }
                    }
                }

                dialog.findViewById<TextView>(R.id.query)!!.setOnClickListener {
                    // Passes the start and end as epoch milliseconds built from the calendars the
                    // pickers edited, together with the card's user fields.
                    startActivity(FriendTrackActivity.getIntent(requireContext(), FriendTrackActivity.FriendInfo(friend.user_id, friend.remark, friend.user_mobile, friend.address), startCalendar.timeInMillis, endCalendar.timeInMillis))
                    dialog.dismiss()
                }

                dialog.show()
            } else {
                PayTipDialog(requireContext(), PayTipDialog.PayTipType.suoding).doNotVipShowDialog {
                    openVip(requireActivity())
                }
            }
        }
    }

    private val friendsList = arrayListOf<UserBean>()

    private var oldFriendsCode = -1
    fun drawFriendsLocation() {
        // Sums the hash codes of every place string; Int addition wraps on overflow, and a null
        // list gives 0.
        val hashcode = HomeViewModel.userDataModel.value?.sumBy {
            it.place_str.hashCode()
        } ?: 0

        // An unchanged sum skips the redraw, except on the very first call, which always draws
        // even if the sum happens to be -1.
        if (oldFriendsCode == hashcode) {
            if (isFirst.not()) {
                return
            }
        }
        oldFriendsCode = hashcode

        isFirst = false

        // All previous markers are removed before redrawing, so markers never pile up between
        // updates.
        markers.forEach {
            it.remove()
        }
        markers.clear()

        // This local list hides the friendsList field and is read straight from the live data.
        val friendsList: List<UserBean> = HomeViewModel.userDataModel.value ?: listOf()

        // The base icon is decoded once, and each marker gets its own mutable ARGB_8888 copy to
        // draw text on.
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_current_location)
        val paint = Paint().apply {
            color = Color.parseColor("#FF101010")
            textSize = dp2Px(15f)
            textAlign = Paint.Align.CENTER
        }

        friendsList.forEach {
            val loc = LatLng(it.latitude.toDouble(), it.longitude.toDouble())

            val grayBackground = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(grayBackground)
            // The entry equal to myselfUserBean gets a fixed label; every other entry is labelled
            // from its remark.
            val text = if (it == HomeViewModel.myselfUserBean) {
                "我"
            } else {
                // Label: first character of the remark, followed by its leading digits, at most three characters
                val remark = it.remark
                StringBuilder().let { label ->
                    var index = 0
                    // An empty remark gives an empty label. The loop continues only while the
                    // character just read is a digit: "13800" gives "138", "1a2" gives "1", "Li" gives "L".
                    label.append(remark.take(1))
                    while (label.length < 3 && index < remark.length - 1 && remark[index] in '0'..'9') {
                        index++
                        if (remark[index] in '0'..'9') {
                            label.append(remark[index])
                        }
                    }
                    label.toString()
                }
            }
            // Text is centred horizontally, and its baseline sits at the vertical centre of the
            // icon.
            canvas.drawText(text, grayBackground.width / 2f, grayBackground.height / 2f, paint)

            val markerOptions = MarkerOptions().title(it.remark).position(loc).icon(BitmapDescriptorFactory.fromBitmap(grayBackground))

            val marker = hMap?.addMarker(markerOptions)

            // Each new marker opens its info window showing the remark as its title.
            marker?.showInfoWindow()

            marker?.let {
                markers.add(it)
            }
        }
        // Tapping a marker toggles its info window; returning true consumes the tap so the default
        // marker-click behaviour does not run.
        hMap?.setOnMarkerClickListener {
            it?.let {
                if (it.isInfoWindowShown) {
                    it.hideInfoWindow()
                } else {
                    it.showInfoWindow()
                }
            }
            return@setOnMarkerClickListener true
        }
    }

    private val markers = arrayListOf<Marker>()

    /**
     * Forces the first drawFriendsLocation call to draw even when the hash check would skip it.
     */
    private var isFirst = true
    private var isFirstLocation = true

    companion object {

        private const val LAST_LOCATION_KEY = "last_location_k"

        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"

        /**
         * Stores latitude, longitude and address as JSON, using a fixed fallback text when the
         * address is null, and records the time of the save in a second key.
         */
        fun updateLastLocation(wzLocation: WzLocation) {
            iLog(wzLocation.address, "更新地址")
            val location = MyLocation(wzLocation.latitude, wzLocation.longitude, wzLocation.address
                ?: "未知")
            SPUtil.getInstance().putString(LAST_LOCATION_KEY, gson.toJson(location))
            SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }

        /**
         * Returns null when reading or parsing the stored JSON throws, which sends the locate
         * button on to the provider check.
         */
        fun getLastLocation() = try {
            gson.fromJson<MyLocation>(SPUtil.getInstance().getString(LAST_LOCATION_KEY), MyLocation::class.java)
        } catch (e: Exception) {
            eLog("最后位置获取不到", "本地缓存")
            null
        }

        /**
         * With nothing stored, the current time is returned, so a missing record reads as if it
         * had just been saved.
         */
        fun getLastLocationTime() = SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())

        private val gson by lazy { Gson() }
    }

    /**
     * Each lifecycle callback from here on is passed to the embedded map fragment after the
     * fragment's own handling.
     */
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
}
