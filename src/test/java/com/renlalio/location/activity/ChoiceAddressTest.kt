package com.renlalio.location.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.maps.model.LatLng
import com.renlalio.location.R
import com.renlalio.location.wzpoi.SearchPoiResult
import com.renlalio.support.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChoiceAddressTest {
    @After
    fun tearDown() = closeActivities()

    @Test
    fun typingListsTipsOfTheCityAndSubmitReturnsTheChosenPlace() {
        StubServer.url
        val activity = launch(ChoiceAddressActivity::class.java)
        val map = mapIn(activity.supportFragmentManager)
        activity.findViewById<View>(R.id.submit).performClick()
        assertEquals("请先选择地址", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val tips = activity.findViewById<RecyclerView>(R.id.inputTipRecyclerView)
        val city = activity.findViewById<EditText>(R.id.cityNameEt)
        city.setText("北京")
        activity.findViewById<EditText>(R.id.searchEditText).setText("站")
        // Each check advances the looper by 20 ms, so delayed search work runs until the list is
        // visible and shows its first row.
        idleUntil { idleFor(20); tips.visibility == View.VISIBLE && tips.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, tips.adapter!!.itemCount) // 北京南站; not 上海虹桥站 or 深圳北站
        val tip = tips.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("北京南站", tip.text.toString())

        tip.performClick()
        assertEquals(View.GONE, tips.visibility)
        // The city field takes the tip's own city name, "北京市", replacing the typed "北京".
        assertEquals("北京市", city.text.toString())
        val place = LatLng(39.865246, 116.378517)
        assertEquals(listOf("已选择" to place), map.markers.map { it.title to it.position })
        assertEquals(place, map.cameraTarget)

        activity.findViewById<View>(R.id.submit).performClick()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The address is the tip's name followed by its address in parentheses.
        assertEquals("北京南站(北京市丰台区永外大街车站路12号)", ChoiceAddressActivity.getAddress(result))
        assertEquals("116.378517", ChoiceAddressActivity.getLongitude(result))
        assertEquals("39.865246", ChoiceAddressActivity.getLatitude(result))
    }

    @Test
    fun aTipWithoutCityLeavesTheMapAndCanBeSubmitted() {
        StubServer.url
        val activity = launch(ChoiceAddressActivity::class.java)
        val map = mapIn(activity.supportFragmentManager)
        // The content list holds only a province, and no city as its second entry, so the tip has
        // no city.
        val address = SearchPoiResult.Address("某路1号", listOf(SearchPoiResult.Content("某省")))
        activity.tipListLiveData.value = listOf(SearchPoiResult("某地", "110.5,30.5", address))
        activity.findViewById<RecyclerView>(R.id.inputTipRecyclerView).rows().single().performClick()
        // The map gets no marker for this tip, yet the submit below still returns its address.
        assertEquals(emptyList<Any>(), map.markers)
        activity.findViewById<View>(R.id.submit).performClick()
        // Same name(address) form: "某地" plus the Address name "某路1号".
        assertEquals("某地(某路1号)", ChoiceAddressActivity.getAddress(shadowOf(activity).resultIntent))
    }
}
