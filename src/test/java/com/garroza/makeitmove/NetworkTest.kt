package com.garroza.makeitmove

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : AppHarness() {
	@Test
	fun configureBackendKeepsOnlyAnHttpsOrigin() {
		launch()
		assertTrue(backend("https://example.org/").getBoolean("ok"))
		assertEquals("https://example.org", prefs().getString("backend", null))
		for (refused in listOf("https://example.org/api", "https://example.org?x=1", "http://example.org", "https://user@example.org")) {
			assertEquals(refused, "Use an HTTPS server origin, without a path", backend(refused).getString("error"))
		}
		assertEquals("https://example.org", prefs().getString("backend", null))
		assertTrue(backend("").getBoolean("ok"))
		assertEquals("", prefs().getString("backend", null))
	}

	@Test
	fun apiRequestAnswersWithStatusAndDataAndRefusesOtherPaths() {
		val server = server()
		launch()
		configure(server)
		server.reply("""{"items":[1]}""", 201)
		val json = call("apiRequest", fields = ""","path":"/api/items","method":"POST","bodyJson":"{\"name\":\"a\"}"""")
		assertEquals(201, json.getInt("status"))
		assertEquals(1, json.getJSONObject("data").getJSONArray("items").getInt(0))
		val sent = server.next()
		assertEquals("POST", sent.method)
		assertEquals("""{"name":"a"}""", sent.body!!.utf8())
		server.reply("not here", 404, "text/plain; charset=utf-8")
		assertEquals("not here", call("apiRequest", fields = ""","path":"/api/missing"""").getString("data"))
		server.reply("\u0001\u0002", type = "image/png")
		val binary = call("apiRequest", fields = ""","path":"/api/image"""").getJSONObject("data")
		assertEquals("AQI=", binary.getString("base64"))
		assertEquals("image/png", binary.getString("mime"))
		for (path in listOf("/login", "/api/../login", "//api/x", "/api/a\\\\b")) {
			assertEquals(path, "Invalid API path", call("apiRequest", fields = ""","path":"$path"""").getString("error"))
		}
		assertEquals("Invalid HTTP method", call("apiRequest", fields = ""","path":"/api/x","method":"TRACE"""").getString("error"))
		assertEquals(3, server.requestCount)
		val closed = server()
		configure(closed)
		closed.close()
		val failure = call("apiRequest", fields = ""","path":"/api/items"""")
		assertFalse(failure.getBoolean("ok"))
		assertTrue(failure.getBoolean("transportError"))
	}

	@Test
	fun linksOpenOutsideOnlyWhenAllowed() {
		launch()
		for (link in listOf("https://example.org/help", "tg://resolve?domain=makeitmove")) {
			assertTrue(call("openExternal", fields = ""","url":"$link"""").getBoolean("ok"))
			val opened = started()!!
			assertEquals(link, opened.dataString)
			assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
		}
		for (link in listOf("http://example.org", "tg://msg?text=x", "intent://x")) {
			assertEquals("Only HTTPS and Telegram links are allowed", call("openExternal", fields = ""","url":"$link"""").getString("error"))
		}
		assertNull(started())
		assertTrue(page.navigate("https://example.org/page", mainFrame = true))
		assertEquals("https://example.org/page", started()!!.dataString)
		assertTrue(page.navigate("https://example.org/frame", mainFrame = false))
		assertFalse(page.navigate("https://appassets.androidplatform.net/assets/web/editor.html", mainFrame = true))
		assertNull(started())
	}

	private fun backend(origin: String) = call("configureBackend", fields = ""","baseUrl":"$origin"""")
}
