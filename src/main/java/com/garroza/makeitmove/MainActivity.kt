/*
 * Hosts a single-page web app, served from bundled assets in a WebView, and acts as its native
 * side. Messages posted by the page arrive through a web-message listener bound to the asset
 * origin. Chrome and preference updates are applied on the UI thread. Every other operation is
 * queued to a single-thread worker and answered with a DOM event carrying the request id. Native
 * work covers imports and exports through system document pickers, incremental MP4 encoding,
 * proxied HTTPS API calls with a stored bearer token, and sign-in through the Telegram SDK or a
 * browser redirect with a hashed verifier. Login state that must outlive one activity instance
 * lives in the companion object and SharedPreferences.
 */
package com.garroza.makeitmove

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.json.JSONTokener
import org.telegram.login.TelegramLogin

class MainActivity : AppCompatActivity() {
	private lateinit var web: WebView
	private lateinit var tokens: SecureTokenStore
	/**
	 * One thread runs every queued bridge operation in arrival order, so encoder steps, API calls
	 * and import reads never overlap. A slow API request delays everything queued behind it.
	 */
	private val worker = Executors.newSingleThreadExecutor()
	/**
	 * Holds the backend origin, the interface-preferences JSON and the pending browser-login
	 * fields: auth-backend, auth-attempt, auth-provider and auth-started.
	 */
	private val prefs by lazy { getSharedPreferences("native_config", MODE_PRIVATE) }
	/**
	 * Written by configureBackend on the worker and read from UI-thread auth paths. Empty means no
	 * server is set, which request, beginLogin and beginBrowserProvider all reject.
	 */
	@Volatile private var backend = ""
	/**
	 * The exported temp file and the request id waiting for the save dialog. Only one save dialog
	 * may be open at a time, and the file is deleted when the save ends, fails or the activity is
	 * destroyed.
	 */
	private var pendingSave: Pair<File, String>? = null
	/**
	 * The page's file-input callback. It must be answered exactly once, so it is completed with
	 * null before being replaced and again in onDestroy.
	 */
	private var chooser: ValueCallback<Array<Uri>>? = null
	/**
	 * Scope id of the chrome state that opened the import picker. While it is non-null a second
	 * import is refused, and a result whose scope no longer matches is dropped.
	 */
	private var pendingImportScope: String? = null
	/**
	 * Read and written only from worker tasks: start, append, finish and cancel, plus the close
	 * queued by onDestroy.
	 */
	private var encoder: VideoEncoder? = null
	/**
	 * Last chrome state the page sent. Native actions and imports are checked against its allows
	 * and scopeID.
	 */
	private var chrome = NativeChromeState()
	@Volatile var interfacePreferences = NativePreferences()
	/**
	 * Lets only one of beginLogin or beginBrowserProvider run its config request at a time. It is
	 * always reset in their finally blocks.
	 */
	private val loginStarting = AtomicBoolean(false)
	internal var chromeHost: NativeChromeLayout? = null
	/**
	 * While false, incoming auth URLs are parked in pendingAuthUrl and auth results in
	 * pendingLoginResult instead of being dispatched to the page.
	 */
	var webReady = false
	/**
	 * Saved in onSaveInstanceState so that, after recreation, the launch intent's data URI is not
	 * treated again as a new auth callback.
	 */
	var authIntentConsumed = false
	var pendingAuthUrl: String? = null

	override fun onCreate(state: Bundle?) {
		// Stored preferences pass through NativePreferences.validated. Unparsable JSON or a
		// rejected object falls back to defaults, and the normalised form is written back straight
		// away so a bad entry is replaced.
		interfacePreferences = runCatching {
			NativePreferences.validated(JSONObject(prefs.getString(NativePreferences.STORAGE_KEY, "{}") ?: "{}"))
		}.getOrNull() ?: NativePreferences()
		prefs.edit().putString(NativePreferences.STORAGE_KEY, interfacePreferences.json().toString()).apply()
		// Set before super.onCreate so the first inflation already uses the chosen night mode.
		delegate.localNightMode = interfacePreferences.nightMode
		super.onCreate(state)
		AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(interfacePreferences.language))
		// The accent overlay is applied with force so its attributes override the base theme.
		theme.applyStyle(interfacePreferences.accentStyle, true)
		// A companion-held weak reference lets notifyAuth reach whichever instance is current
		// without keeping a destroyed one alive.
		activeInstance = WeakReference(this)
		tokens = SecureTokenStore(this)
		backend = prefs.getString("backend", "") ?: ""
		// Removes export temp files whose last change is older than 86_400_000 ms (24 hours), such
		// as files left by a save that never finished.
		cacheDir.listFiles()?.filter { it.name.startsWith("export-") && it.lastModified() < System.currentTimeMillis() - 86_400_000L }?.forEach { it.delete() }
		web = WebView(this)
		onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { this@MainActivity.handleBack() } })
		// Without the web-message listener there is no bridge. The page is shown without
		// NativeChromeLayout, and a toast asks for a WebView update.
		val nativeBridgeAvailable = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
		val trustedOrigin = "https://appassets.androidplatform.net"
		// File and content URL access are off and mixed content is refused. The page is reached
		// only through the asset loader on the https asset host.
		web.setBackgroundColor(BACKGROUND_COLOR); web.settings.apply { javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false; allowContentAccess = false; mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; javaScriptCanOpenWindowsAutomatically = false; mediaPlaybackRequiresUserGesture = false }
		WebView.setWebContentsDebuggingEnabled(false)
		// Maps paths under /assets/ on the asset host to files in the APK assets folder.
		// AppWebViewClient receives it to serve requests.
		val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
		// Injected before any page script runs, and only on the asset origin, so the page can
		// detect which native features are present.
		if (nativeBridgeAvailable && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(web, "window.__garrozaNativeChrome=1;window.__garrozaBrowserAuthProviders=1;window.__garrozaWorkspaceSettings=1;window.__garrozaFeedNavigation=1;window.__garrozaDesignNavigation=1;window.__garrozaNativePreferences=1;", setOf(trustedOrigin))
		web.webViewClient = AppWebViewClient(nativeBridgeAvailable, this, loader); web.webChromeClient = object : WebChromeClient() {
			override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, parameters: FileChooserParams): Boolean {
				// Completing the previous callback with null first keeps an earlier file input
				// from waiting forever.
				chooser?.onReceiveValue(null); chooser = callback
				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"; putExtra(Intent.EXTRA_ALLOW_MULTIPLE, parameters.mode == FileChooserParams.MODE_OPEN_MULTIPLE) }
				val mimes = parameters.acceptTypes.filter { "/" in it }; if (mimes.isNotEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
				// If no picker can start, the callback is released and false tells WebView that no
				// chooser is shown.
				return try { startActivityForResult(intent, DOCUMENT); true }
				catch (_: Exception) { chooser = null; false }
			}
		}
		// Registered only for the asset origin. The body also requires the main frame and repeats
		// the scheme and host test, so frames cannot drive the bridge.
		if (nativeBridgeAvailable) WebViewCompat.addWebMessageListener(web, "_garroza", setOf(trustedOrigin)) { _, message, origin, mainFrame, _ ->
			if (mainFrame && origin.scheme == "https" && origin.host == "appassets.androidplatform.net") {
				// updateChrome re-renders only when the validated state differs. setPreferences
				// needs a string id of 1 to 128 characters and validates off the UI thread. On the
				// UI thread it then persists the preferences and re-applies night mode, locale and
				// theme, applying AppTheme before the accent so a previous accent is overwritten,
				// and finally replies. Any other operation goes to the worker. Malformed JSON is
				// swallowed with no reply.
				runCatching { val op = JSONObject(message.data ?: "{}"); if (op.optString("operation") == "updateChrome") NativeChromeState.validated(op.opt("state"))?.let { state -> runOnUiThread { if (!isDestroyed && chrome != state) { chrome = state; chromeHost?.render(state) } } } else if (op.optString("operation") == "setPreferences") { val id = op.opt("id") as? String; if (id != null && id.isNotEmpty() && id.length <= 128) { val nextPreferences = NativePreferences.validated(op.opt("preferences")); runOnUiThread { if (isDestroyed) return@runOnUiThread; if (nextPreferences == null) { result(id, "setPreferences", false, JSONObject().put("error", "Invalid interface preferences")); return@runOnUiThread }; interfacePreferences = nextPreferences; prefs.edit().putString(NativePreferences.STORAGE_KEY, nextPreferences.json().toString()).apply(); delegate.localNightMode = nextPreferences.nightMode; AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(nextPreferences.language)); theme.applyStyle(R.style.AppTheme, true); theme.applyStyle(nextPreferences.accentStyle, true); chromeHost?.setPreferences(nextPreferences); updateSystemAppearance(); result(id, "setPreferences") } } } else worker.execute { handle(op) } }
			}
		} else Toast.makeText(this, "Update Android System WebView to enable native exports", Toast.LENGTH_LONG).show()
		val content = FrameLayout(this).apply { setBackgroundColor(BACKGROUND_COLOR) }
		// With the bridge, NativeChromeLayout wraps the WebView and forwards chrome buttons to
		// sendChromeAction and its import button to chooseNativeImport.
		val displayedView: View = if (nativeBridgeAvailable) NativeChromeLayout(this, web, ::sendChromeAction, ::chooseNativeImport, interfacePreferences).also { chromeHost = it } else web
		content.addView(displayedView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(content)
		// On Android 13 and later, back is also registered with the platform dispatcher. Both
		// paths end in handleBack.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { handleBack() }
		// System-bar insets become padding on the root so content sits between the bars. The
		// insets are passed on unconsumed.
		content.setOnApplyWindowInsetsListener { view, insets -> view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom); insets }
		updateSystemAppearance()
		web.loadUrl("$trustedOrigin/assets/web/index.html")
		authIntentConsumed = state?.getBoolean("auth-intent-consumed", false) ?: false
		// The URI is only stored here, because the page cannot yet receive the auth event.
		if (!authIntentConsumed) intent?.data?.let { pendingAuthUrl = it.toString() }
	}

	override fun onSaveInstanceState(state: Bundle) { state.putBoolean("auth-intent-consumed", authIntentConsumed); super.onSaveInstanceState(state) }

	/**
	 * Rebuilds the theme from AppTheme plus the accent and repaints the native chrome with the
	 * current state, so a day/night switch under the system setting reaches native views.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); theme.applyStyle(R.style.AppTheme, true); theme.applyStyle(interfacePreferences.accentStyle, true); chromeHost?.applyAppearance(); chromeHost?.render(chrome); chromeHost?.refreshInsets(); updateSystemAppearance() }

	private fun updateSystemAppearance() {
		// When dark, the flags are cleared (light icons) and the bars turn black. Otherwise
		// light-status and light-navigation flags are set over the background colour. The chrome
		// host's parent is painted to match.
		val dark = interfacePreferences.dark(resources.configuration)
		@Suppress("DEPRECATION") window.decorView.systemUiVisibility = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
		val color = if (dark) Color.BLACK else BACKGROUND_COLOR; @Suppress("DEPRECATION") window.statusBarColor = color; @Suppress("DEPRECATION") window.navigationBarColor = color; (chromeHost?.parent as? View)?.setBackgroundColor(color)
	}

	/**
	 * Actions the current chrome state does not allow are dropped silently. Allowed ones carry
	 * scopeID so the page can ignore actions meant for a screen it has left.
	 */
	fun sendChromeAction(action: String) { if (!chrome.allows(action)) return; event("garroza-chrome-action", JSONObject().put("version", 1).put("scopeID", chrome.scopeID).put("action", action)) }
	/**
	 * pendingImportScope is set before the picker launches. If the launch throws, the scope is
	 * cleared and an error is delivered to the same scope.
	 */
	fun chooseNativeImport() { if (!chrome.allows("home.import") || pendingImportScope != null) return; pendingImportScope = chrome.scopeID; val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"; putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/svg+xml", "application/json", "application/octet-stream", "application/x-aftereffects")) }; try { startActivityForResult(intent, IMPORT_DOCUMENT) } catch (_: Exception) { val scope = pendingImportScope ?: return; pendingImportScope = null; deliverNativeImport(scope, JSONObject().put("error", "Не удалось открыть системный выбор файла.")) } }
	/**
	 * Delivered only while the page is still on home with the same scope, with no modal open and
	 * not closing. Otherwise the result is discarded.
	 */
	private fun deliverNativeImport(scope: String, payload: JSONObject) { runOnUiThread { if (!isDestroyed && chrome.scopeID == scope && chrome.screen == "home" && !chrome.modalOpen && !chrome.closing) event("garroza-chrome-import", payload.put("version", 1).put("scopeID", scope)) } }

	/**
	 * Runs on the worker. Every outcome, success or exception, ends in deliverNativeImport.
	 */
	private fun readNativeImport(uri: Uri, scope: String) { worker.execute {
		try {
			if (uri.scheme != "content") throw IllegalArgumentException("Выберите документ в системном файловом меню.")
			val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: throw IllegalStateException("Не удалось определить имя файла.")
			// A name longer than 255 characters fails because take(255) changes it. Slashes are
			// refused. The extension must be svg, json or aep in any case: "Logo.SVG" passes,
			// while "a.svg.txt" fails.
			val safeName = name.take(255)
			if (safeName != name || '/' in safeName || '\\' in safeName || !Regex(".*\\.(svg|json|aep)", RegexOption.IGNORE_CASE).matches(safeName)) throw IllegalArgumentException("Поддерживаются файлы SVG, JSON и AEP.")
			// Reads in 16 KB chunks and stops as soon as the total would pass 8_000_000 bytes, so
			// an oversized file is never fully buffered. A null stream is an error.
			val bytes = contentResolver.openInputStream(uri).use { input -> if (input == null) throw IllegalStateException("Не удалось прочитать файл."); ByteArrayOutputStream().use { output -> val buffer = ByteArray(16_384); while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > 8_000_000) throw IllegalArgumentException("Размер файла превышает 8 МБ."); output.write(buffer, 0, read) }; output.toByteArray() } }
			val payload = JSONObject().put("filename", safeName)
			// AEP bytes go to the page as base64, and an empty AEP is refused. SVG and JSON are
			// decoded as strict UTF-8, so malformed bytes throw and come back as an error instead
			// of being replaced.
			if (safeName.lowercase().endsWith(".aep")) { if (bytes.isEmpty()) throw IllegalArgumentException("Не удалось прочитать файл. Выберите SVG, JSON или AEP ещё раз."); payload.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)) } else payload.put("text", Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString())
			deliverNativeImport(scope, payload)
		} catch (exception: Exception) { deliverNativeImport(scope, JSONObject().put("error", (exception.message ?: "Не удалось импортировать файл.").take(240))) }
	} }

	/**
	 * Runs on the worker. Each branch replies through result, or through saveDocument, which
	 * replies once the dialog ends. A frame or finish that throws for the running export closes and
	 * clears the encoder; a refused start or another id leaves it running.
	 * transportError is set only for apiRequest I/O failures that are not TLS errors and not
	 * interruptions other than timeouts.
	 */
	private fun handle(op: JSONObject) {
		// A missing id becomes an empty string and is still echoed back.
		val operation = op.optString("operation"); val id = op.optString("id")
		// configureBackend accepts an empty value to clear the server. Otherwise it needs an https
		// origin with a host and no user info, query, fragment or path beyond "/"; trailing
		// slashes are trimmed first. Changing the origin fails any Telegram attempt and clears
		// browser login state. apiRequest wipes the origin's stored token after a 2xx logout or
		// DELETE /api/account. startVideo refuses while an encoder exists, and addVideoFrame and
		// finishVideo require the id that started it.
		try { when (operation) {
			"configureBackend" -> { val origin = op.getString("baseUrl").trim().trimEnd('/'); if (origin.isNotEmpty()) { val uri = Uri.parse(origin); require(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")) { "Use an HTTPS server origin, without a path" } }; if (backend != origin) { sdkAttempt.get()?.let { failSdkLogin(it, "Сервер изменён. Повторите вход через Telegram.") }; clearBrowserLogin() }; backend = origin; prefs.edit().putString("backend", backend).apply(); result(id, operation) }
			"beginLogin" -> { beginLogin(); result(id, operation) }
			"openExternal" -> { openExternal(op.getString("url")); result(id, operation) }
			"beginAppleLogin" -> { beginBrowserProvider("apple"); result(id, operation) }
			"beginGoogleLogin" -> { beginBrowserProvider("google"); result(id, operation) }
			"apiRequest" -> { val requestPath = op.getString("path"); val response = request(requestPath, op.optString("method", "GET"), op.optString("bodyJson")); if (requestPath.substringBefore('?') == "/api/logout" || requestPath == "/api/account" && op.optString("method", "GET") == "DELETE") { if (response.first in 200..299) tokens.write(backend, null) }; result(id, operation, true, JSONObject().put("status", response.first).put("data", response.second)) }
			"startVideo" -> { check(encoder == null) { "An MP4 export is already in progress" }; val output = File.createTempFile("export-", ".mp4", cacheDir); encoder = VideoEncoder(id, output, op.getInt("width"), op.getInt("height"), op.getInt("fps")); result(id, operation) }
			"addVideoFrame" -> { val active = encoder ?: error("Start MP4 export first"); require(active.id == id); val encoded = op.getString("base64"); require(encoded.length < 24_000_000) { "Frame is too large" }; active.append(op.getInt("index"), Base64.decode(encoded.substringAfter("base64,", encoded), Base64.DEFAULT)); result(id, operation) }
			"finishVideo" -> { val active = encoder ?: error("Start MP4 export first"); require(active.id == id); val output = active.finish(); encoder = null; result(id, operation, extra = JSONObject().put("bytes", output.length()).put("saving", true)); saveDocument(output, op.getString("filename"), "video/mp4", id) }
			"cancelVideo" -> { encoder?.close(); encoder = null; result(id, operation) }
			"saveFile" -> { val encoded = op.getString("base64"); require(encoded.length < 180_000_000) { "File exceeds beta export limit" }; val temp = File.createTempFile("export-", ".bin", cacheDir); temp.writeBytes(Base64.decode(encoded.substringAfter("base64,", encoded), Base64.DEFAULT)); saveDocument(temp, op.getString("filename"), op.optString("mime", "application/octet-stream"), id) }
			else -> error("Unsupported native operation") } } catch (exception: Exception) { if (operation in setOf("addVideoFrame", "finishVideo") && encoder?.id == id) { encoder?.close(); encoder = null }; result(id, operation, false, JSONObject().put("error", exception.message ?: "Native operation failed").put("transportError", operation == "apiRequest" && exception is IOException && ((exception !is InterruptedIOException) || exception is SocketTimeoutException) && exception !is SSLException)) }
	}

	/**
	 * Adds id, operation and ok to extra, which is modified in place, and sends it as EVENT.
	 */
	private fun result(id: String, operation: String, ok: Boolean = true, extra: JSONObject = JSONObject()) = event(EVENT, extra.put("id", id).put("operation", operation).put("ok", ok))
	/**
	 * Callable from any thread. The type is JSON-quoted and the payload is inlined as a JSON
	 * literal. Nothing is sent after destroy.
	 */
	private fun event(type: String, payload: JSONObject) = runOnUiThread { if (!isDestroyed) web.evaluateJavascript("window.dispatchEvent(new CustomEvent(${JSONObject.quote(type)},{detail:$payload}));", null) }
	/**
	 * Allows https links, or tg links whose host is resolve, login or oauth. A refused link throws
	 * to the caller. The launch runs on the UI thread and shows a toast if no app can handle the
	 * link.
	 */
	fun openExternal(value: String) { val uri = Uri.parse(value); if (uri.scheme != "https" && (uri.scheme != "tg" || uri.host !in setOf("resolve", "login", "oauth"))) throw IllegalArgumentException("Only HTTPS and Telegram links are allowed"); runOnUiThread { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }.onFailure { Toast.makeText(this, "No application can open this link", Toast.LENGTH_SHORT).show() } } }
	/**
	 * Needs a backend and the loginStarting lock, and refuses while an SDK exchange is running. An
	 * existing attempt blocks a new one until it is older than SDK_LOGIN_TIMEOUT_MS, after which
	 * it is failed. Fetches /api/config without a token. If telegramNative is present, the client
	 * id and redirect are checked, a new attempt is installed by compare-and-set,
	 * pendingLoginResult is cleared, and the SDK starts on the UI thread with a timeout. Otherwise
	 * it falls back to the browser flow when telegramConfigured is true.
	 */
	private fun beginLogin() { require(backend.isNotEmpty()) { "Configure your HTTPS server first" }; if (!loginStarting.compareAndSet(false, true)) throw IllegalArgumentException("Вход уже запускается"); try { require(!sdkExchangeInFlight.get()) { "Дождитесь завершения текущего входа" }; val current = sdkAttempt.get(); if (current != null) { check(SystemClock.elapsedRealtime() - current.started > SDK_LOGIN_TIMEOUT_MS) { "Завершите текущий вход через Telegram" }; failSdkLogin(current, "Время входа истекло. Повторите попытку.") }; val configResponse = request("/api/config", authenticated = false); require(configResponse.first in 200..299) { "Unable to load sign-in configuration" }; val config = configResponse.second as? JSONObject; val native = config?.optJSONObject("telegramNative"); if (native != null) { val clientId = native.getString("clientId"); val redirect = native.getString("redirectUri"); require(clientId == NATIVE_TELEGRAM_CLIENT_ID && isTelegramRedirect(Uri.parse(redirect))) { "Unsupported Telegram redirect" }; val attempt = SdkLoginAttempt(backend, redirect); require(sdkAttempt.compareAndSet(null, attempt)) { "Завершите текущий вход через Telegram" }; pendingLoginResult.set(null); runOnUiThread { if (isDestroyed || sdkAttempt.get() !== attempt) { failSdkLogin(attempt); return@runOnUiThread }; TelegramLogin.init(clientId, redirect, listOf("profile")); runCatching { TelegramLogin.startLogin(this) }.onFailure { failSdkLogin(attempt) }; web.postDelayed({ if (sdkAttempt.get() === attempt) failSdkLogin(attempt, "Время входа истекло. Повторите попытку.") }, SDK_LOGIN_TIMEOUT_MS) }; return }; require(config?.optBoolean("telegramConfigured") == true) { "Telegram sign-in is not configured" }; prepareBrowserLogin("telegram") } finally { loginStarting.set(false) } }

	/**
	 * Only apple or google, only with a backend, and only when no Telegram attempt or exchange
	 * exists. The server config must report "<provider>Login" true and answer 2xx.
	 */
	private fun beginBrowserProvider(provider: String) { require(provider == "apple" || provider == "google") { "Invalid login provider" }; require(backend.isNotEmpty()) { "Configure your HTTPS server first" }; if (!loginStarting.compareAndSet(false, true)) throw IllegalArgumentException("Вход уже запускается"); try { require(!sdkExchangeInFlight.get() && sdkAttempt.get() == null) { "Завершите текущий вход через Telegram" }; val configResponse = request("/api/config", authenticated = false); val current = configResponse.second as? JSONObject; require(configResponse.first in 200..299 && current?.optBoolean("${provider}Login") == true) { "Вход через этого провайдера не настроен на сервере" }; prepareBrowserLogin(provider) } finally { loginStarting.set(false) } }

	/**
	 * When an attempt id is given, nothing is cleared unless it is still the stored attempt, so a
	 * late failure of an older attempt cannot wipe a newer one.
	 */
	private fun clearBrowserLogin(attempt: String? = null) { if (attempt != null && prefs.getString("auth-attempt", null) != attempt) return; tokens.write(PENDING_VERIFIER, null); prefs.edit().remove("auth-backend").remove("auth-started").remove("auth-attempt").remove("auth-provider").apply() }

	/**
	 * 32 random bytes become a 43-character unpadded base64url verifier. The challenge is its
	 * SHA-256, also base64url. The verifier is kept in the token store and the attempt metadata in
	 * prefs. The browser then opens origin/auth/provider with platform=native and the challenge.
	 * If no browser opens, this attempt is cleared and a failure is reported.
	 */
	private fun prepareBrowserLogin(provider: String) { require((provider == "telegram" || provider == "apple" || provider == "google") && backend.isNotEmpty()) { "Invalid login provider" }; val origin = backend; val attempt = UUID.randomUUID().toString(); val verifierBytes = ByteArray(32); SecureRandom().nextBytes(verifierBytes); val verifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP); val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP); tokens.write(PENDING_VERIFIER, verifier); prefs.edit().putString("auth-backend", origin).putString("auth-attempt", attempt).putString("auth-provider", provider).putLong("auth-started", System.currentTimeMillis()).apply(); val authUrl = Uri.parse("$origin/auth/$provider").buildUpon().appendQueryParameter("platform", "native").appendQueryParameter("challenge", challenge).build(); runOnUiThread { try { startActivity(Intent(Intent.ACTION_VIEW, authUrl).addCategory(Intent.CATEGORY_BROWSABLE)) } catch (_: Exception) { worker.execute { clearBrowserLogin(attempt); notifyAuth(JSONObject().put("ok", false).put("error", "Не удалось открыть системный браузер для входа.")) } } } }

	/**
	 * Returns the status and a parsed body, with JSON, text, or base64 plus mime for other types.
	 * It does not catch exceptions, so callers see them.
	 */
	private fun request(path: String, method: String = "GET", body: String = "", authenticated: Boolean = true, origin: String = backend): Pair<Int, Any?> {
		// Rejects any path not under /api/, or containing a backslash, "..", or a leading "//".
		require(origin.isNotEmpty()) { "Configure your HTTPS server first" }; require(path.startsWith("/api/") && "\\" !in path && ".." !in path && !path.startsWith("//")) { "Invalid API path" }
		require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) { "Invalid HTTP method" }
		// Redirects are not followed, so a 3xx comes back as its status. Connect timeout is 15 s.
		// The read timeout is 100 s for POST /api/ai/project/plan and 120 s otherwise.
		val connection = URL(origin + path).openConnection() as HttpURLConnection; connection.instanceFollowRedirects = false; val planRequest = method == "POST" && path == "/api/ai/project/plan"; connection.connectTimeout = 15_000; connection.readTimeout = if (planRequest) 100_000 else 120_000; connection.requestMethod = method; connection.setRequestProperty("Accept", "application/json")
		// The token is looked up by origin, so a token stored for one server is never attached to
		// another.
		if (authenticated) tokens.read(origin)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
		try {
			// A body is sent only when it is non-empty and the method is not GET.
			if (body.isNotEmpty() && method != "GET") { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json"); connection.outputStream.use { it.write(body.toByteArray()) } }
			// Media-type parameters after ';' are dropped and the type is lowercased. A missing
			// type is treated as JSON.
			val status = connection.responseCode; val type = connection.contentType?.substringBefore(';')?.lowercase() ?: "application/json"
			// Status 400 and above reads the error stream. Bodies are capped at 100_000_000 bytes.
			// A missing stream becomes "{}".
			val bytes = (if (status < 400) connection.inputStream else connection.errorStream)?.use { input -> ByteArrayOutputStream().use { output -> val buffer = ByteArray(65_536); while (true) { val count = input.read(buffer); if (count < 0) break; require(output.size() + count <= 100_000_000) { "Server file exceeds the 100 MB beta limit" }; output.write(buffer, 0, count) }; output.toByteArray() } } ?: "{}".toByteArray()
			// Text that is not valid JSON is returned as a plain string.
			return if (type.contains("json") || type.startsWith("text/")) { val text = bytes.toString(Charsets.UTF_8); status to runCatching { JSONTokener(text).run { nextValue().also { require(nextClean() == Char(0)) } } }.getOrDefault(text) } else status to JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("mime", type)
		} finally { connection.disconnect() }
	}

	/**
	 * If the page is ready, the callback is handled now; otherwise it is parked.
	 * authIntentConsumed records which case happened.
	 */
	override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); intent.data?.let { authIntentConsumed = webReady; if (authIntentConsumed) receiveAuth(it) else pendingAuthUrl = it.toString() } }
	/**
	 * Marks that the app lost the foreground during an SDK attempt, which onResume uses to detect
	 * a return without a callback.
	 */
	override fun onPause() { sdkAttempt.get()?.leftApplication = true; super.onPause() }
	/**
	 * After returning from elsewhere, waits 1.5 s. If the same attempt is still current, not
	 * exchanging, with no parked URL and the window focused, the login counts as cancelled.
	 */
	override fun onResume() { super.onResume(); sdkAttempt.get()?.takeIf { it.leftApplication && !it.exchanging.get() }?.let { web.postDelayed({ if (sdkAttempt.get() === it && !it.exchanging.get() && pendingAuthUrl == null && hasWindowFocus()) failSdkLogin(it, "Вход отменён. Можно попробовать ещё раз.") }, 1_500L) } }

	private fun isTelegramRedirect(uri: Uri): Boolean { if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return false; if (uri.scheme == "makeitmove" && uri.host == "telegram-login" && uri.path.isNullOrEmpty()) return true; return uri.scheme == "https" && uri.host == "app$NATIVE_TELEGRAM_CLIENT_ID-login.tg.dev" && uri.path == "/tglogin" }

	/**
	 * Goes to the current live instance only when its page is ready. Otherwise it is kept in
	 * pendingLoginResult, where a later result replaces an earlier one.
	 */
	fun notifyAuth(payload: JSONObject) = runOnUiThread { val current = activeInstance?.get(); if (current is MainActivity && !current.isDestroyed && current.webReady) current.event(AUTH_EVENT, payload) else pendingLoginResult.set(payload) }

	/**
	 * The compare-and-set makes only the first failure of an attempt notify. It does nothing if
	 * the attempt was already replaced or cleared.
	 */
	private fun failSdkLogin(attempt: SdkLoginAttempt, message: String = "Вход не завершён. Повторите вход через Telegram.") { if (sdkAttempt.compareAndSet(attempt, null)) notifyAuth(JSONObject().put("ok", false).put("error", message)) }

	fun receiveAuth(uri: Uri) {
		if (isTelegramRedirect(uri)) {
			val attempt = sdkAttempt.get()
			if (attempt == null) { notifyAuth(JSONObject().put("ok", false).put("error", "Откройте вход через Telegram заново.")); return }
			val redirect = Uri.parse(attempt.redirect)
			// The attempt must match the backend both in memory and in prefs, and be within
			// SDK_LOGIN_TIMEOUT_MS. elapsedRealtime is monotonic, so wall-clock changes do not
			// affect the window.
			if (attempt.origin != backend || prefs.getString("backend", "") != attempt.origin || SystemClock.elapsedRealtime() - attempt.started !in 0..SDK_LOGIN_TIMEOUT_MS) { failSdkLogin(attempt); return }
			// The URI must match the registered redirect and be at most 16_384 characters. The
			// exchanging flag lets only the first callback proceed; duplicates return silently.
			if (uri.scheme != redirect.scheme || uri.host != redirect.host || uri.path != redirect.path || uri.toString().length > 16_384 || !attempt.exchanging.compareAndSet(false, true)) return
			// While set, beginLogin and beginBrowserProvider refuse to start. Every SDK outcome
			// clears it.
			sdkExchangeInFlight.set(true)
			runCatching {
				// The exchange runs on authWorker, a companion executor that onDestroy does not
				// shut down, unlike this activity's worker.
				TelegramLogin.handleLoginResponse(uri, { login -> sdkExchangeInFlight.set(false); authWorker.execute {
					try {
						// Checked again because the server may have changed while the SDK was
						// working.
						require(sdkAttempt.get() === attempt && prefs.getString("backend", "") == attempt.origin) { "Sign-in server changed" }
						val requestBody = JSONObject().put("idToken", login.idToken).toString()
						// Posted to the attempt's own origin without a token, even if backend
						// changed meanwhile; the next check catches that.
						val response = request("/api/auth/telegram/native", "POST", requestBody, authenticated = false, origin = attempt.origin)
						val payload = response.second as? JSONObject ?: error("Invalid login response")
						require(response.first in 200..299 && prefs.getString("backend", "") == attempt.origin) { "Telegram sign-in failed" }
						val accessToken = payload.getString("token")
						require(accessToken.isNotBlank())
						// The token is stored only if this attempt is still current. If it timed
						// out meanwhile, the token is dropped without any event.
						if (sdkAttempt.compareAndSet(attempt, null)) {
							runCatching { tokens.write(attempt.origin, accessToken) }
								.onSuccess { notifyAuth(JSONObject().put("ok", true)) }
								.onFailure { notifyAuth(JSONObject().put("ok", false).put("error", "Не удалось сохранить вход на устройстве.")) }
						}
					} catch (_: Exception) { failSdkLogin(attempt) }
				} }, { sdkExchangeInFlight.set(false); failSdkLogin(attempt) })
			}.onFailure { sdkExchangeInFlight.set(false); failSdkLogin(attempt); return }
			return
		}
		if (uri.scheme != "makeitmove" || uri.host != "auth" || !uri.path.isNullOrEmpty() || uri.userInfo != null || uri.port != -1 || uri.fragment != null || uri.toString().length > 1_024 || uri.queryParameterNames != setOf("code") || uri.getQueryParameters("code").size != 1) return
		val code = uri.getQueryParameter("code")
		// The code must be 43 base64url characters.
		if (code == null || !AUTH_CODE_PATTERN.matches(code)) return
		// Without a pending browser attempt and its origin, the callback is ignored.
		val attempt = prefs.getString("auth-attempt", null) ?: return
		val callbackOrigin = prefs.getString("auth-backend", null) ?: return
		worker.execute { try {
			// A missing auth-started reads as 0, which gives an elapsed time far beyond the window
			// and so fails. A clock set backwards gives a negative value, which also fails.
			val started = System.currentTimeMillis() - prefs.getLong("auth-started", 0L)
			// Attempt, callback origin, stored backend and live backend must all agree, within
			// 600_000 ms of the start.
			require(prefs.getString("auth-attempt", null) == attempt && prefs.getString("auth-backend", "") == callbackOrigin && prefs.getString("backend", "") == callbackOrigin && backend == callbackOrigin && started in 0..SDK_LOGIN_TIMEOUT_MS) { "Sign-in expired. Try again" }
			val verifier = tokens.read(PENDING_VERIFIER) ?: error("Start sign-in from the app first")
			val requestBody = JSONObject().put("code", code).put("verifier", verifier).toString()
			val response = request("/api/auth/native/exchange", "POST", requestBody, authenticated = false, origin = callbackOrigin)
			val payload = response.second as? JSONObject ?: error("Invalid login response")
			// Checked again after the network call. A non-2xx status surfaces the server's error
			// text.
			require(prefs.getString("auth-attempt", null) == attempt && prefs.getString("backend", "") == callbackOrigin && backend == callbackOrigin && response.first in 200..299) { payload.optString("error", "Sign-in failed") }
			val token = payload.getString("token")
			// The session token must have the same 43-character form as the code.
			require(AUTH_CODE_PATTERN.matches(token)) { "Invalid session token" }
			// The token is saved under the callback origin first, then only this attempt's pending
			// state is removed.
			tokens.write(callbackOrigin, token); clearBrowserLogin(attempt)
			event(AUTH_EVENT, JSONObject().put("ok", true))
		} catch (exception: Exception) { if (prefs.getString("auth-attempt", null) == attempt) event(AUTH_EVENT, JSONObject().put("ok", false).put("error", exception.message)) } }
	}

	/**
	 * Runs on the UI thread. A second save while one is pending deletes its file and fails. The
	 * suggested title is the last path segment, cut to 150 characters, or "export" if blank.
	 * Replies use operation saveFile, also for saves started by finishVideo.
	 */
	private fun saveDocument(file: File, name: String, mime: String, id: String) = runOnUiThread { if (pendingSave != null) { file.delete(); result(id, "saveFile", false, JSONObject().put("error", "Finish the current save dialog first")); return@runOnUiThread }; pendingSave = file to id; val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = mime; putExtra(Intent.EXTRA_TITLE, name.substringAfterLast('/').substringAfterLast('\\').take(150).ifBlank { "export" }) }; try { startActivityForResult(intent, SAVE_DOCUMENT) } catch (exception: Exception) { pendingSave = null; file.delete(); result(id, "saveFile", false, JSONObject().put("error", exception.message)) } }

	@Suppress("DEPRECATION")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// parseResult yields null on cancel, which still completes the page's file input.
		if (requestCode == DOCUMENT) { chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); chooser = null }
		// The scope is cleared in every case. The file is read only if the user picked one and the
		// same scope still allows import.
		if (requestCode == IMPORT_DOCUMENT) { val scope = pendingImportScope; pendingImportScope = null; val uri = data?.data; if (scope != null && resultCode == Activity.RESULT_OK && uri != null && chrome.scopeID == scope && chrome.allows("home.import")) readNativeImport(uri, scope) }
		if (requestCode != SAVE_DOCUMENT) return
		// pendingSave is cleared before the copy starts, so a new save dialog may open while this
		// one writes.
		val pending = pendingSave ?: return; pendingSave = null; val uri = data?.data
		// On cancel or no URI, the temp file is deleted and the page gets cancelled true.
		if (resultCode != Activity.RESULT_OK || uri == null) { pending.first.delete(); result(pending.second, "saveFile", false, JSONObject().put("error", "Save cancelled").put("cancelled", true)); return }
		val file = pending.first; val id = pending.second
		// The copy runs on the worker in "w" mode, and the temp file is deleted in finally
		// whatever the outcome.
		worker.execute { try { contentResolver.openOutputStream(uri, "w")?.use { output -> FileInputStream(file).use { it.copyTo(output) } } ?: error("Cannot write selected file"); result(id, "saveFile") } catch (exception: Exception) { result(id, "saveFile", false, JSONObject().put("error", exception.message)) } finally { file.delete() } }
	}

	/**
	 * dispatchEvent returns true when no listener called preventDefault. Only then is the task
	 * moved to the back; a page that handles back cancels the event.
	 */
	private fun handleBack() = web.evaluateJavascript("window.dispatchEvent(new Event('garroza-back',{cancelable:true}));") { if (it == "true") moveTaskToBack(true) }
	/**
	 * Encoder close is queued before shutdown, so it still runs after earlier queued tasks.
	 * Replies from tasks that finish later are skipped by the isDestroyed checks.
	 */
	override fun onDestroy() { webReady = false; if (activeInstance?.get() === this) activeInstance = null; chooser?.onReceiveValue(null); pendingSave?.first?.delete(); worker.execute { encoder?.close(); encoder = null }; worker.shutdown(); web.destroy(); super.onDestroy() }

	companion object {
		/**
		 * Request codes that let onActivityResult tell the three picker flows apart.
		 */
		private const val DOCUMENT = 100
		private const val SAVE_DOCUMENT = 101
		private const val IMPORT_DOCUMENT = 102
		private const val EVENT = "garroza-native-result"
		private const val AUTH_EVENT = "garroza-auth-changed"
		private const val PENDING_VERIFIER = "pending-verifier"
		private const val BACKGROUND_COLOR = 0xFFF2F2F7.toInt()
		private const val NATIVE_TELEGRAM_CLIENT_ID = "0000000000"
		/**
		 * 10 minutes. Limits both SDK and browser login attempts.
		 */
		private const val SDK_LOGIN_TIMEOUT_MS = 600_000L
		/**
		 * Exactly 43 base64url characters, applied to browser codes and session tokens.
		 */
		private val AUTH_CODE_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
		@Volatile private var activeInstance: WeakReference<MainActivity>? = null
		/**
		 * In the companion so an attempt outlives activity recreation. null means no Telegram
		 * login is in progress.
		 */
		private val sdkAttempt = AtomicReference<SdkLoginAttempt?>(null)
		private val sdkExchangeInFlight = AtomicBoolean(false)
		/**
		 * Holds the latest auth result that had no ready page to go to.
		 */
		val pendingLoginResult = AtomicReference<JSONObject?>(null)
		private val authWorker = Executors.newSingleThreadExecutor()
	}

	/**
	 * started uses elapsedRealtime at construction. exchanging allows a single token exchange per
	 * attempt. leftApplication is set in onPause and read in onResume.
	 */
	private class SdkLoginAttempt(val origin: String, val redirect: String) { val started = SystemClock.elapsedRealtime(); val exchanging = AtomicBoolean(false); @Volatile var leftApplication = false }
}
