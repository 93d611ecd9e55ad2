/*
 * Checks MP4 export as the page drives it through call: a clip is started with a size and frame
 * rate, given PNG frames, then finished. Finishing reports a byte count and opens a
 * create-document dialog, and the chosen document must receive exactly those bytes. The second
 * test checks that only one export runs at a time, that frames for any other id are refused, and
 * that cancelling lets a new export start.
 */
package com.garroza.makeitmove

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VideoExportTest : AppHarness() {
	@Test
	fun exportsTheFramesAsMp4AndSavesItWhereChosen() {
		launch()
		assertTrue(call("startVideo", "clip", SIZE).getBoolean("ok"))
		assertTrue(call("addVideoFrame", "clip", frame(0, Color.BLUE)).getBoolean("ok"))
		assertTrue(call("addVideoFrame", "clip", frame(1, Color.RED)).getBoolean("ok"))
		val finished = call("finishVideo", "clip", ""","filename":"clip.mp4"""")
		assertTrue(finished.getBoolean("ok") && finished.getBoolean("saving") && finished.getLong("bytes") > 0)
		// The save dialog opens after the finishVideo answer, from the worker.
		val dialog = awaitStarted("save dialog")
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
		assertEquals("video/mp4", dialog.type)
		assertEquals("clip.mp4", dialog.getStringExtra(Intent.EXTRA_TITLE))
		// Acts as the user choosing saved.mp4 in the dialog, which lets the pending save go on.
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(document("saved.mp4")))
		await("saveFile") { events(RESULT).any { it.getString("operation") == "saveFile" } }
		assertTrue(events(RESULT).last().toString(), events(RESULT).last().getBoolean("ok"))
		assertEquals(finished.getLong("bytes"), file("saved.mp4").length())
	}

	@Test
	fun oneExportRunsAtATimeAndTakesFramesOnlyForItsId() {
		launch()
		assertEquals("Start MP4 export first", call("addVideoFrame", "a", frame(0, Color.RED)).getString("error"))
		assertTrue(call("startVideo", "a", SIZE).getBoolean("ok"))
		assertFalse(call("addVideoFrame", "b", frame(0, Color.RED)).getBoolean("ok"))
		assertEquals("An MP4 export is already in progress", call("startVideo", "c", SIZE).getString("error"))
		// After refusing ids b and c, export a still accepts frames.
		assertTrue("the refusals leave the running export alone", call("addVideoFrame", "a", frame(0, Color.RED)).getBoolean("ok"))
		call("cancelVideo", "a")
		assertTrue(call("startVideo", "d", SIZE).getBoolean("ok"))
	}

	private fun frame(index: Int, color: Int): String {
		// A solid 4 × 4 bitmap (16 pixels, all of one colour), compressed to PNG at quality 100.
		val png = ByteArrayOutputStream().also { Bitmap.createBitmap(IntArray(16) { color }, 4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		return ""","index":$index,"base64":"data:image/png;base64,${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}""""
	}

	companion object {
		/**
		 * Starts with a quote and comma, so it follows a quoted string field; 4 × 4 matches the
		 * frames from frame().
		 */
		const val SIZE = ""","width":4,"height":4,"fps":2"""
	}
}
