package com.garroza.makeitmove

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppHarness() {
	@Test
	fun aStoredTokenGoesOnlyToItsOriginOutlivesTheActivityAndEndsWithLogout() {
		val server = server()
		val other = server()
		launch()
		configure(server)
		signIn(server, TOKEN)
		assertEquals("Bearer $TOKEN", apiRequest(server).headers["Authorization"])
		controller.pause().stop().destroy()
		launch()
		assertEquals("Bearer $TOKEN", apiRequest(server).headers["Authorization"])
		assertFalse(File(activity.dataDir, "shared_prefs").listFiles()!!.any { TOKEN in it.readText() })
		configure(other)
		assertNull(apiRequest(other).headers["Authorization"])
		configure(server)
		apiRequest(server, "/api/logout", "POST")
		assertNull(apiRequest(server).headers["Authorization"])
	}

	@Test
	fun telegramSignInRunsThroughTheSdkAndStoresTheTokenForItsOrigin() {
		val server = server()
		launch()
		configure(server)
		server.reply("""{"telegramNative":{"clientId":"0000000000","redirectUri":"makeitmove://telegram-login"}}""")
		assertTrue(call("beginLogin").getBoolean("ok"))
		assertEquals("/api/config", server.next().target)
		assertEquals("tg://oauth?client_id=0000000000&redirect_uri=makeitmove%3A%2F%2Ftelegram-login&scope=profile", started()!!.dataString)
		server.reply("""{"token":"telegram-session"}""")
		callback("makeitmove://telegram-login?id_token=id-token-1")
		val exchange = server.next()
		assertEquals("/api/auth/telegram/native", exchange.target)
		assertEquals("id-token-1", JSONObject(exchange.body!!.utf8()).getString("idToken"))
		assertTrue(awaitEvent(AUTH).getBoolean("ok"))
		assertEquals("Bearer telegram-session", apiRequest(server).headers["Authorization"])
	}

	@Test
	fun telegramAttemptsAreSingleAndTiedToTheirServer() {
		val server = server()
		val other = server()
		launch()
		configure(server)
		callback("makeitmove://telegram-login?id_token=id-token-1")
		assertEquals("Откройте вход через Telegram заново.", awaitEvent(AUTH).getString("error"))
		server.reply("""{"telegramNative":{"clientId":"0000000000","redirectUri":"makeitmove://telegram-login"}}""")
		call("beginLogin")
		assertEquals("Завершите текущий вход через Telegram", call("beginLogin", "again").getString("error"))
		configure(other)
		assertEquals("Сервер изменён. Повторите вход через Telegram.", awaitEvent(AUTH, 2).getString("error"))
		other.reply("""{"telegramConfigured":true}""")
		call("beginLogin", "browser")
		val browser = started()!!.data!!
		assertEquals("${other.origin()}/auth/telegram", browser.buildUpon().clearQuery().build().toString())
		assertEquals("native", browser.getQueryParameter("platform"))
		assertEquals(43, browser.getQueryParameter("challenge")!!.length)
	}

	@Test
	fun googleSignInExchangesTheCodeWithTheVerifierOfItsChallenge() {
		val server = server()
		launch()
		configure(server)
		val browser = beginBrowserLogin(server, "google")
		assertEquals("${server.origin()}/auth/google", browser.buildUpon().clearQuery().build().toString())
		assertEquals("native", browser.getQueryParameter("platform"))
		callback("makeitmove://auth?code=short")
		server.reply("""{"token":"${CODE.reversed()}"}""")
		callback("makeitmove://auth?code=$CODE")
		val exchange = JSONObject(server.next().body!!.utf8())
		assertEquals(CODE, exchange.getString("code"))
		val digest = MessageDigest.getInstance("SHA-256").digest(exchange.getString("verifier").toByteArray())
		assertEquals(browser.getQueryParameter("challenge"), Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
		assertTrue(awaitEvent(AUTH).getBoolean("ok"))
		assertEquals(1, events(AUTH).size)
		assertEquals("Bearer ${CODE.reversed()}", apiRequest(server).headers["Authorization"])
	}

	companion object {
		const val TOKEN = "ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkj"
	}
}
