package com.garroza.makeitmove

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toolbar
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DocumentsTest : AppHarness() {
	@Test
	fun theImportItemBringsAPickedDocumentToTheHomeScreen() {
		launch()
		updateChrome(chromeState())
		var count = 0
		fun pick(name: String, bytes: ByteArray): JSONObject {
			view<Toolbar>().menu.performIdentifierAction(100, 0)
			val picker = started()!!
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
			assertTrue("image/svg+xml" in picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document(name, bytes)))
			return awaitEvent("garroza-chrome-import", ++count)
		}
		assertEquals("<svg/>", pick("Logo.SVG", "<svg/>".toByteArray()).getString("text"))
		assertEquals("AAEC", pick("clip.aep", byteArrayOf(0, 1, 2)).getString("base64"))
		assertEquals("Поддерживаются файлы SVG, JSON и AEP.", pick("notes.svg.txt", "x".toByteArray()).getString("error"))
		assertEquals("Размер файла превышает 8 МБ.", pick("big.json", ByteArray(8_000_001)).getString("error"))
	}

	@Test
	fun thePageFileInputGetsThePickedDocumentsOrNothing() {
		launch()
		var picked: Array<Uri>? = emptyArray()
		assertTrue(page.showFileChooser(arrayOf("image/png", ".svg"), true) { picked = it })
		val picker = started()!!
		assertArrayEquals(arrayOf("image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
		val uri = document("photo.png")
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
		assertArrayEquals(arrayOf(uri), picked)
		page.showFileChooser(arrayOf("*/*"), false) { picked = it }
		shadowOf(activity).receiveResult(started()!!, Activity.RESULT_CANCELED, null)
		assertNull(picked)
	}

	@Test
	fun saveFileWritesTheChosenDocumentOrDropsTheFileWhenCancelled() {
		launch()
		fun save(): Intent {
			page.postMessage("""{"operation":"saveFile","id":"save","filename":"exports/notes.json","mime":"application/json","base64":"data:application/json;base64,e30="}""")
			return awaitStarted("save dialog")
		}
		val dialog = save()
		assertEquals("notes.json", dialog.getStringExtra(Intent.EXTRA_TITLE))
		assertEquals("application/json", dialog.type)
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(document("notes.json")))
		assertTrue(awaitEvent(RESULT).getBoolean("ok"))
		assertEquals("{}", file("notes.json").readText())
		shadowOf(activity).receiveResult(save(), Activity.RESULT_CANCELED, null)
		assertTrue(awaitEvent(RESULT, 2).getBoolean("cancelled"))
		assertEquals(emptyList<String>(), activity.cacheDir.list()!!.filter { it.startsWith("export-") })
	}
}
