package com.renlalio.baselibrary.network

import com.renlalio.support.StubServer
import com.renlalio.support.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LocationNetworkUtilTest {
    private var ok: String? = null
    private var failed: String? = null

    @Before
    fun server() {
        StubServer.url
    }

    /**
     * Both results are cleared first, so a value left over from the previous call cannot end the
     * wait early; idleUntil then runs the looper until one of the callbacks fires.
     */
    private fun send(url: String, params: Map<String, Any?>) {
        ok = null
        failed = null
        LocationNetworkUtil.sendPostSecret(url, params, { ok = it }, { failed = it })
        idleUntil { ok != null || failed != null }
    }

    @Test
    fun aRequestReachesTheStandInAndItsAnswerComesBack() {
        send("http://server.example/location/charge/memberList", mapOf("project" to "zdc", "platform" to "_huawei"))
        assertNull(failed)
        val plans = JSONObject(ok!!).getJSONArray("data")
        assertEquals(4, plans.length())
        assertEquals("终身", plans.getJSONObject(3).getString("describe"))
    }

    @Test
    fun failGetsTheServersMessageOrOneWhenTheServerIsDown() {
        send("http://position.api.example/location/charge/vipInfo", mapOf("user_id" to 987654, "mobile" to "13030000001"))
        assertNull(ok)
        assertEquals("用户不存在", failed)

        val saved = System.getProperty("location.server")
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening on it, so the request fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            System.setProperty("location.server", "http://127.0.0.1:$closedPort")
            send("http://server.example/location/charge/memberList", mapOf("project" to "zdc"))
            assertNull(ok)
            assertFalse(failed.isNullOrBlank())
        } finally {
            System.setProperty("location.server", saved)
        }
    }
}
