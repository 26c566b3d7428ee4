/*
 * Sets up a WebView that runs page JavaScript with DOM storage, blocks file access, content access
 * and mixed content, and exposes the bridge as MRDSAndroid. Its client keeps same-origin
 * navigation inside the view and, when openExternal is set, hands some off-origin links to other
 * apps. It also records each started or history-updated URL into currentUrl for the caller to
 * read.
 */
package bd.risala.mrds

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicReference

/**
 * WebView settings, JavaScript bridge and navigation policy.
 */
object Web {
  fun configure(
    view: WebView,
    bridge: WidgetBridge,
    currentUrl: AtomicReference<String>,
    openExternal: Boolean,
  ) {
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(false)
      javaScriptCanOpenWindowsAutomatically = false
      // Appending to the default agent string keeps the browser identification while adding the
      // app tag.
      userAgentString = "$userAgentString MRDSAndroid/1.0.5"
    }
    view.addJavascriptInterface(bridge, "MRDSAndroid")
    view.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        val url = req.url.toString()
        // Returning false lets the WebView load the URL itself.
        if (Safe.isOrigin(url, BuildConfig.ORIGIN)) return false
        // Off-origin https, tel and mailto links go to an external app when
        // openExternal is set; all other off-origin navigation is blocked.
        if (openExternal && (url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:"))) {
          try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context. A
            // missing handler or any other failure is ignored, and the load still stays blocked.
            v.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          } catch (_: Exception) {}
        }
        return true
      }

      override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
        currentUrl.set(url)
      }

      // This also fires for history changes that start no new page load, so currentUrl follows
      // in-page navigation too.
      override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) {
        currentUrl.set(url)
      }
    }
  }
}
