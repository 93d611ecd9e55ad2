package com.garroza.makeitmove

import android.view.View
import android.widget.ImageButton
import android.widget.Toolbar
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChromeTest : AppHarness() {
	@Test
	fun rendersTheStateAndSendsOnlyTheTapsThatItAllows() {
		launch()
		updateChrome(chromeState("screen" to "editor", "title" to "Scene", "canUndo" to true, "playbackVisible" to true, "playbackFrame" to FRAME))
		val toolbar = view<Toolbar>()
		assertEquals("Scene", toolbar.title)
		assertTrue(page.evaluatedScripts.any { "'--native-top-inset','56.0px'" in it && "'--native-bottom-inset','92.0px'" in it })
		val items = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }
		assertEquals(listOf("Экспортировать", "Отменить", "Повторить", "Слои", "Плагины", "Композиции", "Настройки рабочего пространства"), items.map { it.title.toString() })
		assertEquals(listOf(true, true, false), items.take(3).map { it.isEnabled })
		val navigation = view<BottomNavigationView>()
		assertEquals(listOf("Фигуры", "Анимация", "Импорт", "Перо", "Эффекты"), (0 until navigation.menu.size()).map { navigation.menu.getItem(it).title.toString() })
		assertTrue(navigation.menu.getItem(1).isChecked)
		assertEquals(View.VISIBLE, (button("Отменить").parent as View).visibility)
		val community = view<MaterialButtonToggleGroup>()
		assertEquals(View.GONE, community.visibility)
		button("Повторить").performClick()
		button("Отменить").performClick()
		updateChrome(chromeState("page" to "community", "communityTab" to "saved", "communityFrame" to FRAME))
		assertEquals("Комьюнити", toolbar.title)
		assertEquals(View.VISIBLE, community.visibility)
		assertEquals(community.getChildAt(1).id, community.checkedButtonId)
		community.getChildAt(2).performClick()
		updateChrome(chromeState("page" to "community", "modalOpen" to true))
		navigation.selectedItemId = navigation.menu.getItem(0).itemId
		val actions = events("garroza-chrome-action")
		assertEquals(listOf("playback.previous", "community.yours"), actions.map { it.getString("action") })
		assertEquals("3f2b8c1e-5d4a-4e6f-9a7b-1c2d3e4f5a6b", actions[0].getString("scopeID"))
	}

	@Test
	fun preferencesAreKeptRelabelTheChromeAndComeBackOnTheNextStart() {
		launch()
		val reply = call("setPreferences", "p1", ""","preferences":{"theme":"dark","language":"en","accent":"mint"}""")
		assertTrue(reply.getBoolean("ok"))
		assertEquals("Home", view<BottomNavigationView>().menu.getItem(0).title)
		assertEquals("""{"theme":"dark","language":"en","accent":"blue"}""", prefs().getString("interface-preferences.v1", null))
		controller.pause().stop().destroy()
		launch()
		assertEquals("Home", view<BottomNavigationView>().menu.getItem(0).title)
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.delegate.localNightMode)
		assertEquals("Invalid interface preferences", call("setPreferences", "p2", ""","preferences":{"theme":"dark","language":"de","accent":"blue"}""").getString("error"))
	}

	@Test
	fun backGoesToThePageAndLeavesOnlyWhenThePageLetsIt() {
		launch()
		activity.onBackPressedDispatcher.onBackPressed()
		assertEquals("window.dispatchEvent(new Event('garroza-back',{cancelable:true}));", page.lastEvaluatedJavascript)
		page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
		assertFalse(shadowOf(activity).isTaskMovedToBack)
		activity.onBackPressedDispatcher.onBackPressed()
		page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
		assertTrue(shadowOf(activity).isTaskMovedToBack)
	}

	private fun button(label: String) = views().filterIsInstance<ImageButton>().first { it.contentDescription == label }

	companion object {
		val FRAME = JSONObject("""{"x":0,"y":100,"width":200,"height":48}""")
	}
}
