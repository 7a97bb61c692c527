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
        post("/location/user/sendCode", mapOf("user_id" to 0, "mobile" to mobile))
        val code = smsCode(mobile)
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
