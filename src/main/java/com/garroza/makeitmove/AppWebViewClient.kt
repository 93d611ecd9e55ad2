/*
 * Routes the WebView's resource loads and navigations for the bundled web app. Requests go to the
 * asset loader, except the main index page when native chrome is on; that page is read from assets
 * and gets a flag script injected. Navigations outside the hosted asset path are blocked, and
 * main-frame ones are handed to the activity to open externally. When a page finishes, the
 * activity is marked ready, its chrome host is refreshed, and any auth URL or login result queued
 * earlier is delivered.
 */
package com.garroza.makeitmove

import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream

class AppWebViewClient(
  private val chromeEnabled: Boolean,
  private val activity: MainActivity,
  private val assetLoader: WebViewAssetLoader
) : WebViewClient() {
  // With native chrome enabled, the main page gets a script injected that flags the native features and color scheme.
  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest
  ): WebResourceResponse? = if (
    chromeEnabled &&
    request.isForMainFrame &&
    request.url.scheme == "https" &&
    request.url.host == "appassets.androidplatform.net" &&
    request.url.path == "/assets/web/index.html"
  ) {
    val html = activity.assets.open("web/index.html").bufferedReader().use { it.readText() }
    val dark = activity.interfacePreferences.dark(activity.resources.configuration)
    // replaceFirst patches only the first "<head>" tag, so if the file has none, the page is
    // served unchanged without the script.
    val patchedHtml = html.replaceFirst(
      "<head>",
      "<head><script>window.__garrozaNativeChrome=1;window.__garrozaBrowserAuthProviders=1;window.__garrozaWorkspaceSettings=1;window.__garrozaFeedNavigation=1;window.__garrozaDesignNavigation=1;window.__garrozaNativePreferences=1;document.documentElement.dataset.nativeColorScheme='${if (dark) "dark" else "light"}';</script>"
    )
    WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(patchedHtml.toByteArray()))
  } else {
    assetLoader.shouldInterceptRequest(request.url)
  }

  // Bundled app pages and srcdoc frames stay in the WebView; other main-frame navigations open externally.
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val url = request.url
    val hostedApp = url.scheme == "https" &&
      url.host == "appassets.androidplatform.net" &&
      url.path?.startsWith("/assets/web/") == true
    val workerDocument = !request.isForMainFrame && url.toString() == "about:srcdoc"
    // Subframe navigations to other sites are blocked but not opened, and runCatching swallows any
    // failure from openExternal so the method still returns.
    if (!hostedApp && !workerDocument && request.isForMainFrame) {
      runCatching { activity.openExternal(url.toString()) }
    }
    return !hostedApp && !workerDocument
  }

  override fun onPageFinished(view: WebView, url: String) {
    activity.webReady = true
    activity.chromeHost?.applyWebAppearance()
    activity.chromeHost?.refreshInsets()
    // Clearing pendingAuthUrl before receiveAuth means a later page finish will not deliver the
    // same URL again.
    activity.pendingAuthUrl?.also { raw ->
      activity.pendingAuthUrl = null
      activity.authIntentConsumed = true
      activity.receiveAuth(Uri.parse(raw))
    }
    // getAndSet(null) takes the queued result and clears it in one step, so each result is
    // delivered at most once.
    MainActivity.pendingLoginResult.getAndSet(null)?.also(activity::notifyAuth)
  }

  override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
    handler.cancel()
  }
}
