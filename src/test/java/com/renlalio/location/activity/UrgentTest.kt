/*
 * Covers the emergency contact tab on the home screen. It checks the list loaded from the server
 * with its empty view, adding contacts behind a VIP gate with an 11-digit check and contact
 * import, deleting with confirmation, and sending a help request. openUrgentTab launches
 * HomeActivity, switches to the tab and keeps the fragment's view in root, which list, listShown,
 * click and row all read. The tab reloads whenever the user info is updated, so tests change data
 * on the stub server and then update or log in the user again to make the tab fetch again. Server
 * state is checked directly through the stub's urgent list and message list.
 */
package com.renlalio.location.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.dialog.AskConfirmDialog
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.support.*
import com.yanzhenjie.permission.bridge.BridgeActivity
import com.yanzhenjie.permission.bridge.BridgeService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UrgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity
    private lateinit var root: View
    /**
     * A getter, so it always finds the list inside the current root.
     */
    private val list get() = root.findViewById<RecyclerView>(R.id.urgentRecyclerView)

    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
        loadAdConfig() // free use off, so the VIP gate applies
    }

    @After
    fun tearDown() = closeActivities()

    private fun openUrgentTab() {
        home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.tabUrgent).performClick()
        // Waits until the fragment tagged home_tab_3 exists and has a view.
        idleUntil { home.supportFragmentManager.findFragmentByTag("home_tab_3")?.view != null }
        root = home.supportFragmentManager.findFragmentByTag("home_tab_3")!!.requireView()
    }

    /**
     * The switcher shows either the list or the empty view; true means the list is shown.
     */
    private fun listShown() = root.findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView.id == R.id.urgentView
    /**
     * Reads the contact phones straight from the stub server, without going through the app.
     */
    private fun phones(userId: Int) = StubServer.post("/location/urgent/list", mapOf("user_id" to userId)).getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("fred_phone") } }
    private fun add(userId: Int, phone: String) = StubServer.post("/location/urgent/add", mapOf("user_id" to userId, "fred_phone" to phone))
    private fun click(id: Int) = root.findViewById<View>(id).performClick()
    private fun row(i: Int): View {
        // Idles inside the loop so the list has time to lay out row i before each check.
        idleUntil { idleFor(20); list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun listComesFromTheServerWithTheEmptyViewWhenNoneOrOnFailure() {
        openUrgentTab()
        // When logged out, the tab asks the user to log in.
        assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Registering on the server does not log the user in by itself; updating the user info
        // with the returned JSON does, and that reloads the tab.
        val me = StubServer.register("13709000001")
        UserInfo2.updateUserInfo(me.toString()) // the tab reloads on every user update
        idleUntilSettled()
        assertFalse(listShown())

        add(me.getInt("user_id"), "13809000001")
        UserInfo2.updateUserInfo(me.toString())
        idleUntil { listShown() }
        assertEquals("13809000001", row(0).findViewById<TextView>(R.id.urgentPhone).text.toString())

        // Deleting the account on the server makes the next reload fail with its message, and the
        // empty view comes back.
        StubServer.post("/location/user/logoff", mapOf("user_id" to me.getInt("user_id")))
        UserInfo2.updateUserInfo(me.toString())
        idleUntil { ShadowToast.getTextOfLatestToast() == "用户不存在，请先登录" }
        assertFalse(listShown())
    }

    @Test
    fun addIsVipGatedTakesOnlyElevenDigitsAndImportsFromContacts() {
        // Serves contacts from AddFriendsTest's provider, starting with a landline number that is
        // not a mobile.
        Robolectric.setupContentProvider(AddFriendsTest.Contacts::class.java, ContactsContract.AUTHORITY)
        AddFriendsTest.Contacts.number = "010-6552 0000"
        val me = loginAs("13709000002").user_id
        openUrgentTab()
        click(R.id.addUrgent)
        // Without VIP, adding a contact shows the pay tip for location.
        val payTip = ShadowDialog.getLatestDialog() as PayTipDialog
        assertEquals(PayTipDialog.PayTipType.location.text, payTip.findViewById<TextView>(R.id.payTipContent).text.toString())

        StubServer.post("/test/markPaid", mapOf("user_id" to me, "days" to 30))
        // The account is marked paid on the server, then the app refreshes the user until it is a
        // VIP.
        UserInfo2.visitorLogin()
        idleUntil { UserInfo2.isVip() }
        click(R.id.addUrgent)
        val dialog = ShadowDialog.getLatestDialog()
        val phone = dialog.findViewById<EditText>(R.id.urgentEditText)
        // Ten digits are refused on the device.
        phone.setText("1380900000")
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast())

        // The dialog and field found earlier are used again, so the same dialog must come back.
        click(R.id.addUrgent)
        phone.setText("")
        // no permission yet: AndPermission's bridge (bound in-process here) opens its request
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BridgeService::class.java),
            Robolectric.buildService(BridgeService::class.java).create().get().onBind(Intent()))
        dialog.findViewById<View>(R.id.phoneFriends).performClick()
        var ask: Intent? = null
        idleUntil { ask = shadowOf(app).nextStartedActivity; ask != null }
        assertEquals(BridgeActivity::class.java.name, ask!!.component?.className)
        // The request asks only for READ_CONTACTS.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), ask!!.getStringArrayExtra("KEY_PERMISSIONS")!!.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The first import returns the landline, which leaves the field empty; the number is then
        // changed, so the second import fills in the 11 digits taken from "+86 138-0900-0002".
        for (shown in listOf("", "13809000002")) {
            dialog.findViewById<View>(R.id.phoneFriends).performClick()
            var pick: Intent? = null
            idleUntil { pick = shadowOf(home).nextStartedActivityForResult?.intent; pick?.action == Intent.ACTION_PICK }
            // Answers the pick with a contact data URI, which the app resolves through the stub
            // provider.
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")))
            assertEquals(shown, phone.text.toString())
            AddFriendsTest.Contacts.number = "+86 138-0900-0002"
        }
        // This toast is worded differently from the add button's and comes from the rejected
        // import.
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        idleUntil { list.adapter!!.itemCount == 1 }
        // The server now holds only the imported number.
        assertEquals(listOf("13809000002"), phones(me))
    }

    @Test
    fun deleteAsksThenDeletesOnTheServerAndAFailureShowsItsMessage() {
        val me = loginAs("13709000004").user_id
        add(me, "13809000004")
        add(me, "13809000005")
        openUrgentTab()
        idleUntil { list.adapter!!.itemCount == 2 }
        row(0).findViewById<View>(R.id.urgentDelete).performClick()
        // The dialog instance is kept and confirmed again for the second delete.
        val ask = ShadowDialog.getLatestDialog() as AskConfirmDialog
        assertEquals("点击确认后将删除该联系人，是否删除？", ask.findViewById<TextView>(R.id.askMsg).text.toString())
        ask.findViewById<View>(R.id.askConfirm).performClick()
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("13809000005"), phones(me))

        // Removes the contact on the server without the app knowing, so the app's delete fails and
        // shows the server's message in a toast.
        StubServer.post("/location/urgent/delete", mapOf("user_id" to me, "fred_phone" to "13809000005"))
        row(0).findViewById<View>(R.id.urgentDelete).performClick()
        ask.findViewById<View>(R.id.askConfirm).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "该紧急联系人不存在" }
    }

    @Test
    fun sendHelpNeedsAContactThenMessagesEachContactWhoIsAUser() {
        val me = loginAs("13709000006").user_id
        val contact = StubServer.register("13709000007").getInt("user_id")
        openUrgentTab()
        click(R.id.sendHelp)
        // With no contacts, the help request is refused on the device.
        assertEquals("请先添加紧急联系人", ShadowToast.getTextOfLatestToast())

        add(me, "13709000007")
        add(me, "13809000006") // not a user
        loginAs("13709000006") // the tab reloads on every user update
        idleUntil { list.adapter!!.itemCount == 2 }
        click(R.id.sendHelp)
        (ShadowDialog.getLatestDialog() as AskConfirmDialog).findViewById<View>(R.id.askConfirm).performClick()
        // Only the contact who is a registered user gets a message, so the count is 1.
        idleUntil { ShadowToast.getTextOfLatestToast() == "已向1位紧急联系人发送求助信息" }
        // The message appears in that contact's list and names the sender's mobile.
        val messages = StubServer.post("/location/message/list", mapOf("user_id" to contact, "type" to 2)).getJSONArray("data")
        assertEquals(1, messages.length())
        assertTrue(messages.getJSONObject(0).getString("textContent").contains("13709000006"))
    }
}
