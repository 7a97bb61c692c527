/*
 * Checks two parts of the app's start. A user stored by login is restored and then refreshed from
 * the server. Every uncaught exception is appended to a per-day error log and then handed to the
 * handler that was in place before. The default handler is saved before each test and restored
 * after it, because app.onCreate installs its own handler.
 */
package com.renlalio.mybase

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.support.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppCrashTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var saved: Thread.UncaughtExceptionHandler? = null

    @Before
    fun reset() {
        StubServer.url
        saved = Thread.getDefaultUncaughtExceptionHandler()
        logOutNow()
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved)
        logOutNow()
    }

    @Test
    fun startRestoresTheStoredUserAndRefreshesItFromTheServer() {
        val user = loginAs("13404000001") // the login stored it in SPUtil
        StubServer.post("/test/markPaid", mapOf("user_id" to user.user_id, "days" to 30))
        // Clearing only the in-memory user leaves the copy in SPUtil, so onCreate has to restore
        // it from there.
        UserInfo2.userInfoLiveData.value = null // a new process: nothing in memory
        app.onCreate()
        assertEquals(user.user_id, UserInfo2.getUserInfo()?.user_id)
        idleUntil { UserInfo2.isVip() } // vipInfo from the server replaced the stored copy
    }

    @Test
    fun anUncaughtExceptionIsAppendedToTheDayLogAndPassedOn() {
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        app.onCreate() // installs the app's handler over the one in place
        val day = SimpleDateFormat("yyyy_MM_dd_", Locale.CHINA).format(Date())
        val log = File(app.externalCacheDir, day + "错误日志.txt")
        val crashes = listOf(RuntimeException("first"), IllegalStateException("second"))
        crashes.forEach { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), it) }
        // Each crash adds its stack trace and a blank line, in order, to the same file.
        assertEquals(crashes.joinToString("") { it.stackTraceToString() + "\n\n" }, log.readText())
        assertEquals(crashes, passedOn)

        // A directory with the log's name makes the write fail.
        log.delete(); log.mkdirs() // the log can't be opened: the crash still goes on
        val unlogged = RuntimeException("third")
        // runCatching keeps anything thrown here from ending the test; the assertion then shows
        // the crash still reached the earlier handler.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), unlogged) }
        log.delete()
        assertEquals(crashes + unlogged, passedOn)
    }
}
