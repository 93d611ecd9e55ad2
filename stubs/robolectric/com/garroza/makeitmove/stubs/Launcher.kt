/*
 * The start: launches MainActivity under Robolectric through its launcher intent, with the
 * stand-ins of this folder, and plays the device's part and no more. It reads the file named on
 * the command line, one line each: a JSON line is posted through the _garroza listener as the page
 * posts it, any other line is a URI delivered to the activity as a VIEW intent, as the browser or
 * Telegram delivers a sign-in callback. After each line it runs the main looper until the
 * activity's answers are in, and prints each script that the activity evaluates in the page, each
 * activity that it starts, and at the end the native toolbar's title and menu items. The device
 * trusts the certificates of the JVM's trust store (javax.net.ssl.trustStore, else its cacerts).
 * It is not a test: mvn -q test-compile exec:exec@start -Dinput=stubs/start-example.txt
 */
package com.garroza.makeitmove.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toolbar
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * A view and every view under it, as a device's layout inspector lists them.
 */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
class Launcher {
	@Test
	fun start() {
		Device.install()
		val trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(null as KeyStore?) }
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
		val context = RuntimeEnvironment.getApplication()
		val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "The manifest names no launcher activity" }
		@Suppress("UNCHECKED_CAST") val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
		val controller = Robolectric.buildActivity(activityClass, launch).setup()
		val activity = controller.get()
		val page = ShadowProviderWebView.of(views(activity.window.decorView).filterIsInstance<WebView>().single())
		var printed = 0
		fun report(): Boolean {
			var any = false
			while (printed < page.evaluatedScripts.size) { println("page: " + page.evaluatedScripts[printed++]); any = true }
			while (true) { println("activity: " + describe(shadowOf(activity).nextStartedActivity ?: break)); any = true }
			return any
		}
		// Runs the main looper until the reply with this id (if any) has come and nothing new has
		// come for half a second, or for 30 seconds at most.
		fun settle(id: String?) {
			val deadline = System.currentTimeMillis() + 30_000
			var quietSince = System.currentTimeMillis()
			while (System.currentTimeMillis() < deadline) {
				shadowMainLooper().idle()
				if (report()) quietSince = System.currentTimeMillis()
				val answered = id == null || page.evaluatedScripts.any { "\"id\":${JSONObject.quote(id)}" in it }
				if (answered && System.currentTimeMillis() - quietSince > 500) return
				Thread.sleep(20)
			}
			println("(no answer within 30 s)")
		}
		settle(null)
		File(System.getProperty(INPUT)).readLines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
			println("> $line")
			if (line.startsWith("{")) {
				page.postMessage(line)
				settle(JSONObject(line).optString("id").ifEmpty { null })
			} else {
				controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(line)).addCategory(Intent.CATEGORY_BROWSABLE))
				settle(null)
			}
		}
		views(activity.window.decorView).filterIsInstance<Toolbar>().forEach { toolbar ->
			println("toolbar: title=${toolbar.title}")
			for (index in 0 until toolbar.menu.size()) toolbar.menu.getItem(index).let { println("toolbar item: ${it.title}${if (it.isEnabled) "" else " (disabled)"}") }
		}
	}

	private fun describe(intent: Intent): String {
		val extras = intent.extras?.let { bundle: Bundle -> bundle.keySet().sorted().joinToString(", ") { key -> "$key=" + bundle.get(key).let { if (it is Array<*>) it.joinToString(",", "[", "]") else it.toString() } } }
		return "action=${intent.action} data=${intent.data} type=${intent.type} extras={${extras ?: ""}}"
	}

	companion object {
		private const val INPUT = "makeitmove.start.input"

		@JvmStatic
		fun main(args: Array<String>) {
			require(args.size == 1) { "Usage: Launcher INPUT-FILE" }
			System.setProperty(INPUT, File(args[0]).absolutePath)
			val result = JUnitCore().run(Launcher::class.java)
			result.failures.forEach { println(it.trace) }
			exitProcess(if (result.wasSuccessful()) 0 else 1)
		}
	}
}
