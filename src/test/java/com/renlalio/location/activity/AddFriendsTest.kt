package com.renlalio.location.activity

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renlalio.location.R
import com.renlalio.support.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddFriendsTest {
    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    /**
     * Each call builds a fresh activity taken through create, start and resume.
     */
    private fun open(): AddFriendsActivity = Robolectric.buildActivity(AddFriendsActivity::class.java).setup().get()

    /**
     * Types the number and taps the add button, the same steps a user takes.
     */
    private fun AddFriendsActivity.add(number: String) {
        findViewById<EditText>(R.id.inputPhoneNumber).setText(number)
        findViewById<View>(R.id.addFriendBtn).performClick()
    }

    @Test
    fun confirmSheetSendsTheRequestToTheOtherUser() {
        // The other user's id is fetched before logging in as the sender, so their message list
        // can be queried afterwards.
        val b = userId("13650000002")
        loginAs("13650000001")
        val screen = open()
        screen.add("13650000002")
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(R.id.confirm).performClick()
        assertFalse(sheet.isShowing)
        // The toast only appears once the network answer arrives, hence the wait rather than a
        // direct check.
        idleUntil { ShadowToast.getTextOfLatestToast() == "好友请求已发送" }
        val request = StubServer.post("/location/message/list", mapOf("user_id" to b, "type" to 1)).getJSONArray("data").getJSONObject(0)
        assertEquals("13650000001请求添加您为好友", request.getString("textContent"))
        assertEquals(1, request.getInt("status"))
    }

    @Test
    fun badNumbersAreRefusedAndNoUserGoesToLogin() {
        loginAs("13651000001")
        val screen = open()
        // Three refusals, each with its own toast: blank input, a letter among the digits, and
        // only nine digits.
        for ((input, message) in listOf("  " to "请输入手机号码", "1365100000a" to "请输入正确的手机号", "136510000" to "请输入11位手机号码")) {
            screen.add(input)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // No sheet may open for any of the three inputs; a dialog from an earlier iteration
            // would also fail the later checks.
            assertNull(ShadowDialog.getLatestDialog())
        }
        logOutNow()
        val noUser = open()
        // Without a user the screen closes itself at once and hands over to the login activity.
        assertTrue(noUser.isFinishing)
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(noUser).nextStartedActivity.component?.className)
    }

    /** Stands in for the contacts provider: every query answers one row with this number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection, arguments and sort order; every query gets one row with
         * id 1, a fixed name and the companion's current number.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_id", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { addRow(arrayOf(1, "张三", number)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        /**
         * Shared by every instance of this provider, so the test sets it before each pick to
         * choose what the query returns.
         */
        companion object { var number = "" }
    }

    /**
     * Reads the text of the platform message view; the !! throws if the dialog has no message
     * view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun contactsImportAsksForThePermissionThenFillsOrClears() {
        loginAs("13652000001")
        // Registered under the contacts authority, so the activity's contact lookups reach
        // Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val screen = open()
        val input = screen.findViewById<EditText>(R.id.inputPhoneNumber)
        screen.findViewById<View>(R.id.toContact).performClick()
        // Without the permission, the tap shows an explanation dialog and starts no picker.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("导入通讯录需要获取通讯录权限，是否允许应用申请通讯录权限？", ask.message())
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        // Declining closes the dialog; the permission is then granted directly through the shadow
        // rather than through a system prompt.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")
        // "+86 136-5200-0002" must end up as "13652000002", without the country prefix, spaces and
        // dashes. "010-1234567" has only ten digits, so it empties the field and brings up the
        // format dialog checked after the loop.
        for ((number, shown) in listOf("+86 136-5200-0002" to "13652000002", "010-1234567" to "")) {
            Contacts.number = number
            // The field is preset to another number, so both overwriting and clearing are visible.
            input.setText("13652000009")
            screen.findViewById<View>(R.id.toContact).performClick()
            // The picker starts only after queued work runs, so the looper is idled until the
            // start appears.
            idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
            val pick = shadowOf(screen).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)
            // Returns the data URI of row 1 as the picked contact.
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
            assertEquals(shown, input.text.toString())
        }
        assertEquals("手机号码格式不正确", (ShadowDialog.getLatestDialog() as AlertDialog).message())
    }
}
