/*
 * Stand-in for the WebView provider, the Chromium renderer that a device has and Robolectric lacks,
 * as Robolectric shadows named in src/test/resources/robolectric.properties. WebViewFeature reports
 * the two features that it serves, web-message listeners and document-start scripts;
 * WebViewCompat keeps them on the WebView. The WebView takes the space that its parent gives it,
 * keeps every script evaluated in the page, fetches the page that it loads through its
 * WebViewClient and then reports it finished, asks the client about a navigation, opens the page's
 * file input through the WebChromeClient, and posts a page message to a listener as the page
 * would; FileChooserParams reads a picker's result. It renders and runs no page script.
 */
package com.garroza.makeitmove.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
	companion object {
		@JvmStatic @Implementation
		fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.DOCUMENT_START_SCRIPT
	}
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
	companion object {
		@JvmStatic @Implementation
		fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebViewCompat.WebMessageListener) {
			ShadowProviderWebView.of(webView).messageListeners[jsObjectName] = allowedOriginRules to listener
		}

		@JvmStatic @Implementation
		fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
			val scripts = ShadowProviderWebView.of(webView).documentStartScripts
			val entry = script to allowedOriginRules
			scripts += entry
			return ScriptHandler { scripts.remove(entry) }
		}
	}
}

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
	companion object {
		@JvmStatic @Implementation
		fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
			if (resultCode != Activity.RESULT_OK || data == null) return null
			val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
			return Array(clip.itemCount) { clip.getItemAt(it).uri }
		}
	}
}

@Implements(WebView::class)
class ShadowProviderWebView : ShadowWebView() {
	@RealObject private lateinit var realWebView: WebView
	val messageListeners = mutableMapOf<String, Pair<Set<String>, WebViewCompat.WebMessageListener>>()
	val documentStartScripts = mutableListOf<Pair<String, Set<String>>>()
	val evaluatedScripts = mutableListOf<String>()
	/**
	 * The text of the last page that loadUrl fetched through the WebViewClient.
	 */
	var loadedPage: String? = null

	@Implementation
	override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
		super.evaluateJavascript(script, callback)
		evaluatedScripts += script
	}

	/**
	 * The renderer fills the space that the WebView's parent gives it, and takes the frame that
	 * layout gives it.
	 */
	@Implementation
	protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		ReflectionHelpers.callInstanceMethod<Unit>(realWebView, "setMeasuredDimension", ClassParameter.from(Int::class.java, View.MeasureSpec.getSize(widthMeasureSpec)), ClassParameter.from(Int::class.java, View.MeasureSpec.getSize(heightMeasureSpec)))
	}

	@Implementation
	protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = reflector(ViewFrame::class.java, realWebView).setFrame(left, top, right, bottom)

	@ForType(View::class)
	private interface ViewFrame {
		@Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
	}

	@Implementation
	override fun loadUrl(url: String) {
		Handler(Looper.getMainLooper()).post {
			loadedPage = webViewClient.shouldInterceptRequest(realWebView, Request(Uri.parse(url), true))?.data?.use { it.readBytes().toString(Charsets.UTF_8) }
		}
		// Robolectric's WebView then reports the page started and finished.
		performSuccessfulPageLoadClientCallbacks()
		super.loadUrl(url)
	}

	/**
	 * A navigation of the page or of one of its frames; true when the client keeps it out of the
	 * WebView.
	 */
	fun navigate(url: String, mainFrame: Boolean): Boolean = webViewClient.shouldOverrideUrlLoading(realWebView, Request(Uri.parse(url), mainFrame))

	/**
	 * What the page's `<input type="file">` asks for when it is clicked.
	 */
	fun showFileChooser(acceptTypes: Array<String>, multiple: Boolean, callback: ValueCallback<Array<Uri>>): Boolean = webChromeClient.onShowFileChooser(realWebView, callback, object : WebChromeClient.FileChooserParams() {
		override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
		override fun getAcceptTypes() = acceptTypes
		override fun isCaptureEnabled() = false
		override fun getTitle(): CharSequence? = null
		override fun getFilenameHint(): String? = null
		override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
	})

	/**
	 * What the page's `window[name].postMessage(data)` delivers, when the origin is one that the
	 * listener was registered for.
	 */
	fun postMessage(data: String, name: String = "_garroza", origin: String = ORIGIN, mainFrame: Boolean = true) {
		val (origins, listener) = messageListeners[name] ?: error("The page has no $name object")
		check(origin in origins) { "$name is not offered to $origin" }
		listener.onPostMessage(realWebView, WebMessageCompat(data), Uri.parse(origin), mainFrame, NoReply)
	}

	private class Request(private val url: Uri, private val mainFrame: Boolean) : WebResourceRequest {
		override fun getUrl() = url
		override fun isForMainFrame() = mainFrame
		override fun isRedirect() = false
		override fun hasGesture() = false
		override fun getMethod() = "GET"
		override fun getRequestHeaders() = emptyMap<String, String>()
	}

	/**
	 * The app answers through events, never through the reply proxy.
	 */
	private object NoReply : JavaScriptReplyProxy() {
		override fun postMessage(message: String) = Unit
		override fun postMessage(arrayBuffer: ByteArray) = Unit
	}

	companion object {
		const val ORIGIN = "https://appassets.androidplatform.net"

		fun of(webView: WebView): ShadowProviderWebView = Shadow.extract(webView)
	}
}
