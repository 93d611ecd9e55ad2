package com.garroza.makeitmove

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
	private fun state(vararg changes: Pair<String, Any?>) = NativeChromeState.validated(AppHarness.chromeState(*changes))

	@Test
	fun chromeStateAcceptsOnlyTheKnownShape() {
		assertEquals(NativeChromeFrame(-20.0, 0.0, 100.0, 50.0), state("playbackFrame" to JSONObject("""{"x":-20,"y":0,"width":100,"height":50}"""))!!.playbackFrame)
		assertNotNull(state("title" to "\uD83C\uDFAC".repeat(120), "communityFrame" to JSONObject.NULL))
		val refused = listOf("extra" to 1, "version" to "1", "version" to 2, "scopeID" to "scene-1", "screen" to "settings", "page" to "profile", "title" to "x".repeat(121), "activeTool" to "brush", "communityTab" to "all", "closing" to "false", "playbackFrame" to JSONObject("""{"x":0,"y":0,"width":-1,"height":1}"""))
		for (change in refused) assertNull(change.toString(), state(change))
		assertNull(NativeChromeState.validated(AppHarness.chromeState().apply { remove("canUndo") }))
		assertNull(NativeChromeState.validated("{}"))
	}

	@Test
	fun chromeStateAllowsActionsByScreenPageAndFlags() {
		assertFalse(NativeChromeState().allows("page.home"))
		val home = state()!!
		assertTrue(home.allows("page.feed") && home.allows("home.import"))
		assertFalse(home.allows("community.saved") || home.allows("editor.undo"))
		val community = state("page" to "community")!!
		assertTrue(community.allows("community.saved") && community.allows("page.home"))
		assertFalse(community.allows("home.create"))
		assertFalse(state("modalOpen" to true)!!.allows("page.home") || state("closing" to true)!!.allows("page.home"))
		val editor = state("screen" to "editor", "canUndo" to true)!!
		assertTrue(editor.allows("editor.undo") && editor.allows("tool.pen") && editor.allows("editor.export"))
		assertFalse(editor.allows("editor.redo") || editor.allows("playback.previous") || editor.allows("playback.toggle") || editor.allows("page.home"))
		val playing = state("screen" to "editor", "canUndo" to true, "playbackVisible" to true)!!
		assertTrue(playing.allows("playback.previous") && playing.allows("playback.toggle"))
		assertFalse(playing.allows("playback.next"))
	}

	@Test
	fun chromeFrameNeedsExactlyFourBoundedNumbers() {
		fun frame(json: String) = NativeChromeFrame.validated(JSONObject(json))
		assertEquals(NativeChromeFrame(-16384.0, 1.5, 16384.0, 0.0), frame("""{"x":-16384,"y":1.5,"width":16384,"height":0}"""))
		for (json in listOf("""{"x":0,"y":0,"width":1}""", """{"x":0,"y":0,"width":1,"height":1,"z":0}""", """{"x":16385,"y":0,"width":1,"height":1}""", """{"x":0,"y":0,"width":16385,"height":1}""", """{"x":0,"y":0,"width":1,"height":-1}""", """{"x":"0","y":0,"width":1,"height":1}""")) {
			assertNull(json, frame(json))
		}
		assertNull(NativeChromeFrame.validated(null))
	}

	@Test
	fun preferencesAreValidatedAndDriveNightModeDarknessAndText() {
		fun preferences(json: String) = NativePreferences.validated(JSONObject(json))
		assertEquals(NativePreferences("midnight", "uk", "blue"), preferences("""{"theme":"midnight","language":"uk","accent":"rose"}"""))
		for (json in listOf("""{"theme":"dark","language":"en"}""", """{"theme":"dark","language":"en","accent":"blue","x":1}""", """{"theme":"sepia","language":"en","accent":"blue"}""", """{"theme":"dark","language":"de","accent":"blue"}""", """{"theme":"dark","language":"en","accent":"red"}""", """{"theme":1,"language":"en","accent":"blue"}""")) {
			assertNull(json, preferences(json))
		}
		assertEquals(listOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), listOf("light", "dark", "midnight", "system").map { NativePreferences(it).nightMode })
		val night = Configuration().apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL }
		val day = Configuration().apply { uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL }
		assertTrue(NativePreferences("system").dark(night) && NativePreferences("midnight").dark(day))
		assertFalse(NativePreferences("system").dark(day) || NativePreferences("light").dark(night))
		assertEquals(listOf("Layers", "Шари", "Слои"), listOf("en", "uk", "ru").map { NativePreferences(language = it).text("Слои") })
		assertEquals("Новое", NativePreferences(language = "en").text("Новое"))
		assertEquals(NativePreferences("dark", "en"), NativePreferences.validated(NativePreferences("dark", "en").json()))
	}
}
