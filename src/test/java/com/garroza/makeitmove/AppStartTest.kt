package com.garroza.makeitmove

import android.webkit.WebView
import android.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppHarness() {
	@Test
	fun startsWithNativeChromeAroundThePageAndTheBridge() {
		launch()
		val chrome = views().filterIsInstance<NativeChromeLayout>().single()
		assertSame(chrome, view<WebView>().parent)
		assertSame(chrome, view<Toolbar>().parent)
		assertSame(chrome, view<BottomNavigationView>().parent)
		assertEquals(setOf("https://appassets.androidplatform.net"), page.messageListeners.getValue("_garroza").first)
		assertTrue(page.documentStartScripts.single().first.startsWith("window.__garrozaNativeChrome=1;"))
		assertTrue(page.loadedPage!!.contains("<head><script>window.__garrozaNativeChrome=1;"))
		assertTrue(page.loadedPage!!.contains("placeholder page"))
		assertTrue(page.navigate("https://example.org/", mainFrame = false))
	}
}
