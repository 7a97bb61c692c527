/*
 * Robolectric tests of the message tab, a TabMessageFragment under tag "home_tab_2" holding four
 * ViewPager pages: friend requests, urgent, place reminders and system. Pages are found by the
 * ViewPager fragment tag built from the pager id and the index. Red dots are read through
 * isEnabled. Each test posts server state first, then opens the tab and waits with `awaitPages`
 * until all four pages exist. MessageFragment keeps a last-viewed time per type; these times
 * survive a new activity and decide which dots come back on.
 */
package com.renlalio.location.fragment

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renlalio.location.R
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment.MessageType
import com.renlalio.support.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private lateinit var home: HomeActivity
    private val tabs get() = home.supportFragmentManager.findFragmentByTag("home_tab_2") as? TabMessageFragment
    /**
     * Uses the "android:switcher:<pager id>:<index>" tag under which the ViewPager's pages are
     * added.
     */
    private fun page(i: Int) = tabs!!.childFragmentManager.findFragmentByTag("android:switcher:${R.id.messageViewPager}:$i")!!.requireView()
    private fun count(i: Int) = page(i).findViewById<RecyclerView>(R.id.messageRecycler).adapter!!.itemCount
    private fun rows(i: Int) = page(i).findViewById<RecyclerView>(R.id.messageRecycler).rows()
        .associateBy { it.findViewById<TextView>(R.id.msgContent).text.toString() }
    private fun emptyTip(i: Int) = page(i).findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView
        .findViewById<TextView>(R.id.notDataTip)?.text?.toString()
    /**
     * A dot counts as shown when its view is enabled; visibility is not checked.
     */
    private fun red(id: Int) = home.findViewById<View>(id).isEnabled
    private fun tap(id: Int) { home.findViewById<View>(id).performClick(); idleUntilSettled() }
    private fun request(from: Int, to: String) = StubServer.post("/location/friend/add", mapOf("user_id" to from, "mobile" to to))
    private fun messages(user: Int, type: Int) =
        StubServer.post("/location/message/list", mapOf("user_id" to user, "type" to type)).getJSONArray("data").getJSONObject(0)

    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    /**
     * Returns the controller so a test can recreate the activity.
     */
    private fun openMessages() = Robolectric.buildActivity(HomeActivity::class.java).setup().also {
        home = it.get()
        home.findViewById<View>(R.id.tabMessage).performClick()
        awaitPages()
    }

    private fun awaitPages() {
        // page() only works once the tab is attached and all four child pages exist; settling
        // afterwards lets their first loads finish.
        idleUntil { tabs?.run { isAdded && childFragmentManager.fragments.size == 4 } == true }
        idleUntilSettled()
    }

    @Test
    fun tabsListTheirTypesAndViewingClearsTheRedDot() {
        val a = userId("13801000001"); val b = userId("13801000002"); val c = userId("13801000003")
        request(a, "13801000002")
        loginAs("13801000002")
        openMessages()
        // friend requests, urgent, place reminders, system: each lists its type; the empty ones say so
        assertEquals(setOf("13801000001请求添加您为好友"), rows(0).keys)
        assertEquals(listOf("还没有收到消息", "还没有收到消息"), listOf(emptyTip(1), emptyTip(2)))
        assertEquals(setOf("欢迎注册，添加好友后即可互相查看位置"), rows(3).keys)
        // Dots are on for the friend and system pages, which hold unseen messages, and off for the
        // two empty ones.
        assertEquals(listOf(true, false, false, true), listOf(R.id.friendRed, R.id.helpRed, R.id.placeRed, R.id.sysMsgRed).map { red(it) })

        // swiping selects and refreshes a tab; viewing it stores the time and clears its dot
        StubServer.post("/test/markPaid", mapOf("user_id" to b, "days" to 1))
        // Setting the pager's page selects its header and reloads the page; the paid mark adds a
        // second system message, so the page then shows 2.
        home.findViewById<ViewPager>(R.id.messageViewPager).currentItem = 3
        idleUntilSettled()
        assertTrue(home.findViewById<View>(R.id.sysMsg).isSelected)
        assertEquals(2, count(3))
        assertFalse(red(R.id.sysMsgRed))
        // The stored system time must equal the lastUpdateTime that MessageBean derives from the
        // newest system message's update_time.
        assertEquals(MessageBean().apply { update_time = messages(b, 3).getString("update_time") }.lastUpdateTime,
            MessageFragment.getOldMsgTime(MessageType.sys))

        // c makes b an urgent contact and then asks for help, which puts one message on b's urgent
        // page.
        StubServer.post("/location/urgent/add", mapOf("user_id" to c, "fred_phone" to "13801000002"))
        StubServer.post("/location/urgent/help", mapOf("user_id" to c))
        tap(R.id.helpMessage)
        assertTrue(home.findViewById<View>(R.id.helpMessage).isSelected)
        assertFalse(home.findViewById<View>(R.id.sysMsg).isSelected)
        assertEquals(1, count(1))
        assertFalse(red(R.id.helpRed))

        // after a restart the stored times hold: only the unseen request is new, until touched
        openMessages()
        assertEquals(listOf(true, false, false), listOf(R.id.friendRed, R.id.helpRed, R.id.sysMsgRed).map { red(it) })
        // A touch-down on the first page counts as viewing it: its dot goes off and a friend time
        // is stored.
        page(0).findViewById<View>(R.id.myFrameLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(red(R.id.friendRed))
        assertTrue(MessageFragment.getOldMsgTime(MessageType.friends) > 0)
    }

    @Test
    fun agreeAndRejectGoToTheServerAndShowLater() {
        // The fourth user is registered only to receive b's request, giving b an outgoing request
        // in the list.
        val a = userId("13802000001"); val b = userId("13802000002"); val c = userId("13802000003"); userId("13802000004")
        request(a, "13802000002"); request(c, "13802000002"); request(b, "13802000004")
        loginAs("13802000002")
        openMessages()
        val sent = "您请求添加13802000004为好友"
        val rows = rows(0)
        assertEquals(View.VISIBLE, rows.getValue("13802000001请求添加您为好友").findViewById<View>(R.id.handledView).visibility)
        // A request b sent shows no agree or reject buttons.
        assertEquals(View.GONE, rows.getValue(sent).findViewById<View>(R.id.handledView).visibility)
        rows.getValue("13802000001请求添加您为好友").findViewById<View>(R.id.agreeBtn).performClick()
        idleUntilSettled()
        // The agreed request leaves the pending list, so 3 rows drop to 2.
        assertEquals(2, count(0))
        for ((user, friend) in listOf(a to b, b to a)) // friends in both lists
            assertEquals(friend, StubServer.post("/location/friend/list", mapOf("user_id" to user)).getJSONArray("data").getJSONObject(0).getInt("user_id"))
        rows(0).getValue("13802000003请求添加您为好友").findViewById<View>(R.id.rejectBtn).performClick()
        idleUntilSettled()
        // After the reject only b's own sent request is left.
        assertEquals(setOf(sent), rows(0).keys)

        tap(R.id.friendMessage)
        val result = rows(0).mapValues { it.value.findViewById<TextView>(R.id.requestResult)?.text?.toString() }
        // Reopening the tab lists the handled requests with their results; the sent request has no
        // result view, so it maps to null.
        assertEquals(mapOf("13802000001请求添加您为好友" to "已同意", "13802000003请求添加您为好友" to "已拒绝", sent to null), result)
    }

    @Test
    fun failedAgreeShowsTheMessageAndKeepsTheItem() {
        val b = userId("13803000002")
        request(userId("13803000001"), "13803000002")
        loginAs("13803000002")
        openMessages()
        // Rejecting through the server first makes the agree below fail with the server's message,
        // and the row stays.
        StubServer.post("/location/message/reject", mapOf("user_id" to b, "message_id" to messages(b, 1).getInt("id"))) // handled elsewhere
        rows(0).values.single().findViewById<View>(R.id.agreeBtn).performClick()
        idleUntilSettled()
        assertEquals("该请求已处理", ShadowToast.getTextOfLatestToast())
        assertEquals(1, count(0))
    }

    @Test
    fun loadMoreAppendsTheNextPageAndStopsWithoutUser() {
        val b = userId("13804000001")
        repeat(21) { StubServer.post("/test/markPaid", mapOf("user_id" to b, "days" to 1)) } // 22 system messages
        loginAs("13804000001")
        openMessages()
        tap(R.id.sysMsg)
        // The first load brings a page of 20 of the 22 messages.
        assertEquals(20, count(3))
        val refresh = page(3).findViewById<SmartRefreshLayout>(R.id.messageRefresh)
        // The server address is pointed at an unreachable port so this load more fails and the
        // count stays 20; the finally block restores it either way.
        System.setProperty("location.server", "http://127.0.0.1:1") // unreachable: this load more fails
        try { refresh.autoLoadMore(); idleFor(2000); idleUntilSettled(); idleFor(2000) }
        finally { System.setProperty("location.server", StubServer.url) }
        assertEquals(20, count(3))
        // Load more appends the last 2 messages, for 22 rows; a refresh returns to the first page
        // of 20.
        for ((act, size) in listOf({ refresh.autoLoadMore() } to 22, { refresh.autoRefresh() } to 20)) {
            act()
            idleFor(2000)
            idleUntilSettled()
            idleFor(2000) // the finish animation, else the next auto refresh/load is refused
            assertEquals(size, count(3))
            if (size == 22) assertTrue("欢迎注册，添加好友后即可互相查看位置" in rows(3).keys) // the oldest, appended
        }
        // After logout a load more clears the list and shows the empty tip.
        logOutNow()
        refresh.autoLoadMore()
        idleFor(2000)
        assertEquals("还没有收到消息", emptyTip(3))
    }

    @Test
    fun aRecreatedHomeLoadsItsRestoredPages() {
        loginAs("13805000001")
        home = openMessages().recreate().get() // the tab and its pages come back from the saved state
        awaitPages()
        assertEquals(setOf("欢迎注册，添加好友后即可互相查看位置"), rows(3).keys)
        // The dot stays on after recreation because nothing was viewed.
        assertTrue(red(R.id.sysMsgRed))
    }

    @Test
    fun withoutUserTheTabAsksForLogin() {
        openMessages()
        // With nobody logged in, opening the tab shows a login prompt.
        assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
