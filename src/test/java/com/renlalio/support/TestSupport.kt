package com.renlalio.support

import android.os.Looper
import com.renlalio.baselibrary.bean.UserInfo2
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** Runs stubs/server/StubServer.java once per test JVM and points the app at it (location.server). */
object StubServer {
    private val lines = CopyOnWriteArrayList<String>()
    val url: String by lazy { start() }

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/StubServer.java", "$port")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines.add(it); println("[server] $it") }
        }.apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 30_000
        while (lines.none { it.contains("listening") }) {
            if (System.currentTimeMillis() > deadline || !process.isAlive) fail("stub server did not start: $lines")
            Thread.sleep(50)
        }
        return "http://127.0.0.1:$port".also { System.setProperty("location.server", it) }
    }

    /** The SMS code the server printed last for this mobile (it stands in for the SMS gateway). */
    fun smsCode(mobile: String): String? = lines.mapNotNull {
        Regex("SMS code for $mobile: (\\d+)").find(it)?.groupValues?.get(1)
    }.lastOrNull()

    fun log(): List<String> = lines.toList()

    /** A direct request, for setting up state (another user) or the test-only markPaid. */
    fun post(path: String, body: Map<String, Any?>): JSONObject {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** Registers (or logs in) a user through the server's SMS flow; returns the user JSON. */
    fun register(mobile: String): JSONObject {
        val before = lines.size
        post("/location/user/sendCode", mapOf("user_id" to 0, "mobile" to mobile))
        // the server's log is read by another thread: wait for this request's code line
        var code: String? = null
        val deadline = System.currentTimeMillis() + 5_000
        while (code == null && System.currentTimeMillis() < deadline) {
            code = lines.drop(before).firstNotNullOfOrNull { Regex("SMS code for $mobile: (\\d+)").find(it)?.groupValues?.get(1) }
            if (code == null) Thread.sleep(10)
        }
        return post("/location/user/bindMobile", mapOf("mobile" to mobile, "code" to code, "oaid" to "test"))
            .getJSONObject("data")
    }
}

/** Logs the app in as the given user through UserInfo2's own update path. */
fun loginAs(mobile: String): UserInfo2 {
    UserInfo2.updateUserInfo(StubServer.register(mobile).toString())
    idleUntil { UserInfo2.getUserInfo()?.user_mobile == mobile }
    return UserInfo2.getUserInfo()!!
}

/** Runs the main looper (where Volley delivers) until the condition holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("condition not reached in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}

/** Runs the main looper for a while, including delayed posts. */
fun idleFor(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
}

/** The (stand-in) map of the SupportMapFragment R.id.mapViewFragment in these fragments, once it is ready. */
fun mapIn(fragments: androidx.fragment.app.FragmentManager): com.huawei.hms.maps.HuaweiMap {
    var map: com.huawei.hms.maps.HuaweiMap? = null
    (fragments.findFragmentById(com.renlalio.location.R.id.mapViewFragment) as com.huawei.hms.maps.SupportMapFragment)
        .getMapAsync { map = it }
    idleUntil { map != null }
    return map!!
}

/** Logs out and drops requests still in flight (e.g. the app start's vipInfo), so no late answer logs a user back in. */
fun logOutNow() {
    com.renlalio.baselibrary.BaseConstant.volley.cancelAll { true }
    // Screens of earlier tests are never destroyed: unhook them from the app's static LiveData.
    val service = com.renlalio.location.service.LocationUpdateService::class.java
    listOf(
        UserInfo2.userInfoLiveData, com.renlalio.location.model.HomeViewModel.userDataModel,
        com.zdc.findlocation.wxapi.WXPayEntryActivity.wechatPayResult, com.renlalio.location.model.OpenMemberViewModel.weChatPayType,
        service.getDeclaredField("locationLiveData").apply { isAccessible = true }.get(null)
    ).forEach { data ->
        @Suppress("UNCHECKED_CAST") data as androidx.lifecycle.LiveData<Any?>
        val observers = androidx.lifecycle.LiveData::class.java.getDeclaredField("mObservers")
            .apply { isAccessible = true }.get(data) as Iterable<Map.Entry<androidx.lifecycle.Observer<Any?>, *>>
        observers.map { it.key }.forEach { data.removeObserver(it) }
        // A postValue whose runnable was dropped with an earlier test's looper would block every later one.
        val notSet = androidx.lifecycle.LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        androidx.lifecycle.LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }.set(data, notSet)
    }
    com.renlalio.location.model.HomeViewModel.userDataModel.value = emptyList() // no friend list of an earlier test
    UserInfo2.logOut()
}

/** Loads the server's ad config (free-use switch off, trial and alert switches on). */
fun loadAdConfig() {
    com.renlalio.baselibrary.bean.ad.AdUtil.askADConfig()
    idleUntil { com.renlalio.baselibrary.bean.ad.PagerEnum.freeuse_page.getAdConfig() != null }
}

/** Runs the main looper until every request on the app's Volley queue has been answered (screens left
 *  alive by earlier tests also observe the shared user and list LiveData and ask the server too). */
fun idleUntilSettled() {
    val queue = com.renlalio.baselibrary.BaseConstant.volley
    val current = queue.javaClass.getDeclaredField("mCurrentRequests").apply { isAccessible = true }.get(queue) as Set<*>
    // Requests of earlier tests were cancelled by logOutNow(); their dropped answers never finish them.
    idleUntil { synchronized(current) { current.all { (it as com.android.volley.Request<*>).isCanceled } } }
}

private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

/** Robolectric.buildActivity(type, intent).setup().get(), remembered for closeActivities(). */
fun <T : android.app.Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T =
    org.robolectric.Robolectric.buildActivity(type, intent).also { launched.add(it) }.setup().get()

/** Destroys what launch() started (call it in @After), so those screens stop observing the app's static LiveData. */
fun closeActivities() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
}

/** Registers a user on the server; returns its id. */
fun userId(mobile: String): Int = StubServer.register(mobile).getInt("user_id")

/** The item views of a list, all laid out (lists inside scroll views are laid out only in part). */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<android.view.View> {
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), 0)
    layout(0, 0, 1080, measuredHeight)
    return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
}
