/*
 * The launcher screen: the portal in a WebView, opened at the in-app path a widget passed in the
 * "path" extra, with the widget bridge attached.
 */
package bd.risala.mrds

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicReference

class MainActivity : Activity() {
    private val currentUrl = AtomicReference<String>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        Web.configure(web, WidgetBridge(this, currentUrl), currentUrl, openExternal = true)
        setContentView(web)
        web.loadUrl(BuildConfig.ORIGIN + Safe.path(intent.getStringExtra("path")))
    }
}
