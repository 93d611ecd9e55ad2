package com.garroza.makeitmove

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebView
import com.garroza.makeitmove.stubs.Device
import com.garroza.makeitmove.stubs.ShadowProviderWebView
import com.garroza.makeitmove.stubs.views
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * Runs MainActivity as the program joins it: launched through its launcher intent, with the
 * stand-ins of stubs/, messages posted as the page posts them and answers read from the scripts
 * that it evaluates in the page.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
	lateinit var controller: ActivityController<MainActivity>
	val activity: MainActivity get() = controller.get()
	val page: ShadowProviderWebView get() = ShadowProviderWebView.of(views().filterIsInstance<WebView>().single())
	private val servers = mutableListOf<MockWebServer>()

	@Before fun installDevice() { Device.install(); Robolectric.setupContentProvider(Documents::class.java, "documents") }
	@After fun closeServers() = servers.forEach { it.close() }

	fun launch(): MainActivity {
		val context = RuntimeEnvironment.getApplication()
		val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
		controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
		idle()
		return activity
	}

	fun views(): List<View> = views(activity.window.decorView)
	inline fun <reified T : View> view(): T = views().filterIsInstance<T>().first()

	fun idle() = shadowMainLooper().idle()
	fun await(what: String, condition: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 10_000
		while (System.currentTimeMillis() < deadline) { idle(); if (condition()) return; Thread.sleep(5) }
		fail("Timed out waiting for $what")
	}

	fun events(type: String): List<JSONObject> = page.evaluatedScripts.mapNotNull { EVENT.matchEntire(it) }.filter { it.groupValues[1] == type }.map { JSONObject(it.groupValues[2]) }
	fun awaitEvent(type: String, count: Int = 1): JSONObject { await(type) { events(type).size >= count }; return events(type)[count - 1] }

	/** Posts an operation as the page does and returns its garroza-native-result. */
	fun call(operation: String, id: String = operation, fields: String = ""): JSONObject {
		val before = events(RESULT).size
		page.postMessage("""{"operation":"$operation","id":"$id"$fields}""")
		await(operation) { events(RESULT).drop(before).any { it.getString("id") == id } }
		return events(RESULT).drop(before).first { it.getString("id") == id }
	}

	fun started(): Intent? { idle(); return shadowOf(activity).nextStartedActivity }
	/** For an activity that the worker starts after it has answered. */
	fun awaitStarted(what: String): Intent { var intent: Intent? = null; await(what) { started()?.also { intent = it } != null }; return intent!! }
	fun updateChrome(state: JSONObject) { page.postMessage("""{"operation":"updateChrome","state":$state}"""); idle() }

	/** An HTTPS server on this machine's loopback, with a certificate that the app is made to trust. */
	fun server(): MockWebServer {
		val server = MockWebServer().apply { useHttps(SERVER.sslSocketFactory()); start() }
		servers += server
		return server
	}
	fun MockWebServer.origin() = url("/").toString().trimEnd('/')
	fun MockWebServer.reply(body: String, code: Int = 200, type: String = "application/json") = enqueue(MockResponse(code, headersOf("Content-Type", type), body))
	fun MockWebServer.next(): RecordedRequest = takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("No request reached the server")
	fun configure(server: MockWebServer) = call("configureBackend", fields = ""","baseUrl":"${server.origin()}"""")

	/** Starts an Apple or Google sign-in against the server; returns the address that the browser is sent to. */
	fun beginBrowserLogin(server: MockWebServer, provider: String = "apple"): Uri {
		server.reply("""{"${provider}Login":true}""")
		call("begin${provider.replaceFirstChar(Char::uppercase)}Login")
		server.next()
		return started()!!.data!!
	}
	fun callback(uri: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

	/** A completed browser sign-in whose exchange the server answers with this session token. */
	fun signIn(server: MockWebServer, token: String): RecordedRequest {
		beginBrowserLogin(server)
		server.reply("""{"token":"$token"}""")
		val count = events(AUTH).size + 1
		callback("makeitmove://auth?code=$CODE")
		return server.next().also { awaitEvent(AUTH, count) }
	}
	fun apiRequest(server: MockWebServer, path: String = "/api/me", method: String = "GET"): RecordedRequest {
		server.reply("{}")
		call("apiRequest", fields = ""","path":"$path","method":"$method"""")
		return server.next()
	}
	fun prefs() = activity.getSharedPreferences("native_config", 0)

	/** The documents that the system pickers offer: content://documents/NAME, files in a folder. */
	class Documents : ContentProvider() {
		override fun onCreate() = true
		override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
		override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
		override fun getType(uri: Uri): String? = null
		override fun insert(uri: Uri, values: ContentValues?): Uri? = null
		override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
		override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
	}

	fun document(name: String, bytes: ByteArray? = null): Uri {
		bytes?.let { file(name).writeBytes(it) }
		return Uri.parse("content://documents/$name")
	}

	companion object {
		val EVENT = Regex("""window\.dispatchEvent\(new CustomEvent\("([^"]+)",\{detail:(.*)\}\)\);""")
		const val CODE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ"
		const val AUTH = "garroza-auth-changed"
		const val RESULT = "garroza-native-result"
		private val STATE = """{"version":1,"scopeID":"3f2b8c1e-5d4a-4e6f-9a7b-1c2d3e4f5a6b","screen":"home","page":"home","title":"MakeItMove","modalOpen":false,"closing":false,"canUndo":false,"canRedo":false,"playing":false,"loop":true,"expanded":false,"playbackVisible":false,"activeTool":"movement","communityTab":"templates"}"""

		/** A valid chrome state of the home screen, with these fields changed. */
		fun chromeState(vararg changes: Pair<String, Any?>) = JSONObject(STATE).apply { changes.forEach { (key, value) -> put(key, value) } }
		private val CERTIFICATE = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
		private val SERVER = HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()

		init { HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(CERTIFICATE.certificate).build().sslSocketFactory()) }

		fun file(name: String) = File(RuntimeEnvironment.getApplication().filesDir, "documents/$name").apply { parentFile!!.mkdirs() }
	}
}
