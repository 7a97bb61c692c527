/*
 * Drives the phone login screen under Robolectric against the stub server. It checks the refusals
 * made on the device for consent, mobile length and an empty code, the server's answers when a
 * code is requested and checked, and the home screen's offer to log in. Each test starts and ends
 * logged out. askCode is the shared path: it requests a code and ticks consent, so a test only has
 * to type the code. Server effects are read from StubServer's request log and its record of issued
 * codes, counted before and after an action because the log also holds earlier tests' requests.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.*
import android.view.*
import android.widget.*
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import com.renlalio.support.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun reset() {
        // The value is read and dropped so that whatever the stub server's getter sets up happens
        // before any request; logOutNow then clears any user a previous test stored.
        StubServer.url
        logOutNow()
    }

    @After
    fun out() = logOutNow()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    // Counts every logged request to the bind path; tests compare counts taken before and after an
    // action rather than expecting zero.
    private fun bindCalls() = StubServer.log().count { it.contains("/location/user/bindMobile") }

    /** The login page with a code asked for the mobile and the consent ticked. */
    private fun askCode(mobile: String): Activity {
        val page = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        page.type(R.id.inputPhoneNumber, mobile)
        page.tap(R.id.getVerifyCode)
        // Waits until the stub has issued a code for this mobile so the caller can type the real
        // code; consent is ticked only after that.
        idleUntil { StubServer.smsCode(mobile) != null }
        page.tap(R.id.protocol)
        return page
    }

    @Test
    fun getCodeRefusesAMobileNotOf11CharsAndOtherwiseAsksTheServer() {
        val page = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        val button = page.findViewById<View>(R.id.getVerifyCode)
        page.type(R.id.inputPhoneNumber, "1340500001")
        page.tap(R.id.getVerifyCode)
        // A 10-character mobile is refused on the device, and no code is ever issued for it.
        assertEquals("请输入11位的手机号", toast)
        page.type(R.id.inputPhoneNumber, "13405000001")
        page.tap(R.id.getVerifyCode)
        // The button stays disabled from the tap until the server answers.
        assertFalse(button.isEnabled) // while it waits
        idleUntil { toast == "验证码已发送" && StubServer.smsCode("13405000001") != null }
        assertTrue(button.isEnabled)
        assertNull(StubServer.smsCode("1340500001"))
        // an 11-character mobile the server refuses: its message, and the button works again
        page.type(R.id.inputPhoneNumber, "1340500000x")
        page.tap(R.id.getVerifyCode)
        idleUntil { toast == "手机号格式错误" }
        assertTrue(button.isEnabled)
    }

    @Test
    fun loginRefusesWithoutConsentWithABadMobileAndWithAnEmptyCode() {
        val page = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        assertFalse(page.findViewById<View>(R.id.protocol).isSelected) // unticked on _huawei
        // Taken before any tap, so the final comparison shows that none of the three refusals sent
        // a bind request.
        val calls = bindCalls()
        page.type(R.id.inputPhoneNumber, "13405000002")
        page.type(R.id.inputVerifyCode, "123456")
        // The checks run in this order: consent, then mobile, then code, and each refusal has its
        // own toast.
        page.tap(R.id.toLogin)
        assertEquals("请先同意用户协议和隐私政策", toast)
        page.tap(R.id.protocol)
        page.type(R.id.inputPhoneNumber, "134050000")
        page.tap(R.id.toLogin)
        assertEquals("请输入11位的手机号", toast)
        page.type(R.id.inputPhoneNumber, "13405000002")
        // A lone space counts as an empty code.
        page.type(R.id.inputVerifyCode, " ")
        page.tap(R.id.toLogin)
        assertEquals("请输入验证码", toast)
        // Gives any stray request half a second to reach the log before the count is compared.
        idleFor(500)
        assertEquals(calls, bindCalls())
        assertNull(UserInfo2.getUserInfo())
        assertFalse(page.isFinishing)
    }

    @Test
    fun theRightCodeStoresTheUserAndClosesTheScreen() {
        val page = askCode("13405000003")
        page.type(R.id.inputVerifyCode, StubServer.smsCode("13405000003")!!)
        SPUtil.getInstance().putString("push_device_token", "token-1") // as Umeng's registration stores it
        // Counted before login so the wait at the end of the test sees only a request made for
        // this user.
        val tokens = StubServer.log().count { it.contains("/location/user/pushToken 200") }
        page.tap(R.id.toLogin)
        idleUntil { page.isFinishing }
        assertEquals("13405000003", UserInfo2.getUserInfo()?.user_mobile)
        // The stored user record is JSON text that holds the new mobile.
        assertTrue(SPUtil.getInstance().getString("user_info_data")!!.contains("\"user_mobile\":\"13405000003\""))
        // the push token goes to the server with the new user's id
        idleUntil { StubServer.log().count { it.contains("/location/user/pushToken 200") } > tokens }
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        val page = askCode("13405000004")
        // Picks a code that is sure to differ from the real one: 000000, or 111111 when the real
        // code happens to be 000000.
        page.type(R.id.inputVerifyCode, if (StubServer.smsCode("13405000004") == "000000") "111111" else "000000")
        page.tap(R.id.toLogin)
        idleUntil { toast == "验证码错误" }
        assertNull(UserInfo2.getUserInfo())
        assertFalse(page.isFinishing)
    }

    @Test
    fun aScreenNeedingAUserOffersTheLogin() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // When tapped while logged out, the message tab shows a login prompt dialog instead of its
        // content.
        home.tap(R.id.tabMessage)
        idleFor(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("请先登录", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        // The dialog's positive button starts the login screen from home.
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }
}
