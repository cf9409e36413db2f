package com.dalbenex.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationManagerTest : AppTest() {
    /** A config service of the user's own, on this machine, answering one JSON body. */
    private fun configService(body: JSONObject): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config.json") { exchange ->
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/config.json"
    }

    private fun expiresOn(value: String): Boolean {
        activate("activation_expires" to value)
        return ActivationManager.isActivated(context)
    }

    @Test
    fun anExpiredActivationIsNotActivatedForDateTimesAndPlainDates() {
        assertFalse(expiresOn("2020-01-01"))
        assertFalse(expiresOn("2020-01-01T10:00:00Z"))
        assertFalse(expiresOn("2020-01-01T10:00:00.250Z"))
        assertTrue(expiresOn("2099-12-31"))
        assertTrue(expiresOn("2099-12-31T23:59:59.5Z"))
        assertTrue(expiresOn(""))
    }

    @Test
    fun anXtreamConfigGivesAWorkingActivation() {
        val url = configService(JSONObject().put("ANDCODE1", JSONObject()
            .put("status", "active").put("expires", "2099-01-01")
            .put("server_url", "http://provider.example:8080").put("username", "u1").put("password", "p 1")))
        val result = ActivationManager.fetchActivation("andcode1", url, context, false)
        assertTrue(result.message, result.success)
        assertEquals("xtream", result.playlistType)
        assertEquals("http://provider.example:8080/get.php?username=u1&password=p+1&type=m3u_plus&output=m3u8", result.playlistUrl)
        ActivationManager.save(context, "andcode1", result)
        assertTrue(ActivationManager.isActivated(context))
        assertEquals("ANDCODE1", ActivationManager.activationCode(context))
    }

    @Test
    fun anM3uConfigGivesAWorkingActivation() {
        val url = configService(JSONObject().put("config", JSONObject()
            .put("status", "active").put("mode", "M3U").put("playlist_url", "http://lists.example/my.m3u")))
        val result = ActivationManager.fetchActivation("ANDCODE2", url, context, false)
        assertTrue(result.message, result.success)
        assertEquals("m3u", result.playlistType)
        settings().edit().clear().commit()
        ActivationManager.save(context, "ANDCODE2", result)
        assertEquals("m3u", settings().getString("playlist_type", ""))
        assertTrue(ActivationManager.isActivated(context))
    }

    @Test
    fun configsThatCannotActivateSayWhy() {
        fun message(config: JSONObject) = ActivationManager.fetchActivation("ANDCODE3", configService(JSONObject().put("ANDCODE3", config)), context, false).message
        assertEquals("Expired activation", message(JSONObject().put("status", "active").put("expires", "2001-02-03T04:05:06Z")))
        assertEquals("Invalid activation", message(JSONObject().put("status", "pending")))
        assertEquals("Xtream login missing", message(JSONObject().put("status", "active").put("server_url", "http://p.example")))
        assertEquals("Playlist missing", message(JSONObject().put("status", "active").put("playlist_type", "m3u")))
        assertEquals("Invalid activation", ActivationManager.fetchActivation(" ", "", context, false).message)
    }

    @Test
    fun theHostedLicenceRefusesAndLocks() {
        val result = ActivationManager.refreshSavedActivation(context)
        assertFalse(result.success)
        assertTrue(result.locked)
        assertEquals("locked", result.licenceStatus)
    }
}
