/*
 * Stand-in for the school portal's page, which can't be had here, as a Robolectric shadow of
 * android.webkit.WebView (enabled for every test in robolectric.properties). On loadUrl it does what
 * the engine does (the client's onPageStarted with the url) and, for a page on BuildConfig.ORIGIN,
 * what the portal's page does through the object registered as "MRDSAndroid": signed out it calls
 * clear("signed-out"); signed in it sends the queued task actions to its own task table, reports the
 * results with taskResults and publishes a v1 snapshot of its state. That state (who is signed in,
 * the widgets' data, the tasks) is set by the caller through [Portal], as the school's database
 * would be; it also keeps every url and WebView the page was loaded in.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import bd.risala.mrds.AwqatTime
import bd.risala.mrds.BuildConfig
import bd.risala.mrds.Safe
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** The portal's server-side state. */
object Portal {
    /** The signed-in user, or null when signed out. */
    @Volatile var user: String? = null
    /** The widgets' data, as the portal's API gives them. */
    val widgets = JSONArray()
    @Volatile var awqat: JSONObject? = null
    @Volatile var awqatState = "unavailable"
    /** The signed-in user's personal tasks, by id. */
    val tasks = LinkedHashMap<String, JSONObject>()
    /** Every url the page was loaded at. */
    val loads = mutableListOf<String>()
    /** Every WebView the page was loaded in. */
    val views = mutableListOf<WebView>()

    fun reset() {
        user = null; awqat = null; awqatState = "unavailable"
        while (widgets.length() > 0) widgets.remove(0)
        tasks.clear(); loads.clear(); views.clear()
    }

    fun addTask(title: String, status: String = "OPEN", dueDate: String? = null): String {
        val id = UUID.randomUUID().toString()
        tasks[id] = JSONObject().put("id", id).put("title", title).put("status", status)
            .put("dueDate", dueDate ?: JSONObject.NULL).put("canReopen", true)
            .put("updatedAt", System.currentTimeMillis())
        return id
    }

    /** What the page's script does with the app's bridge. */
    @Synchronized fun run(bridge: Any) {
        fun call(name: String, vararg args: String): Any? = bridge.javaClass.methods
            .first { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .invoke(bridge, *args)
        val u = user
        if (u == null) {
            call("clear", "signed-out")
            return
        }
        val actions = JSONObject(call("taskQueue", u) as String).getJSONArray("actions")
        val results = JSONArray()
        for (i in 0 until actions.length()) {
            val a = actions.getJSONObject(i)
            val r = JSONObject().put("aid", a.getString("aid"))
            when (a.getString("type")) {
                "create" -> {
                    val id = addTask(a.getString("title"), dueDate = a.optString("dueDate").takeIf { !a.isNull("dueDate") })
                    if (!a.isNull("dueMinute")) tasks.getValue(id).put("dueMinute", a.getInt("dueMinute"))
                    r.put("outcome", "applied").put("serverId", id)
                }
                else -> {
                    val t = tasks[a.optString("ref")]
                    if (t == null) r.put("outcome", "failed").put("message", "কাজটি পাওয়া যায়নি")
                    else {
                        t.put("status", if (a.getString("type") == "done") "DONE" else "OPEN")
                        r.put("outcome", "applied").put("serverId", t.getString("id"))
                    }
                }
            }
            results.put(r)
        }
        if (results.length() > 0) call("taskResults", u, JSONObject().put("v", 1).put("results", results).toString())
        val now = System.currentTimeMillis()
        call("publish", JSONObject().put("v", 1).put("userId", u).put("syncedAt", now)
            .put("today", AwqatTime.dhakaDate(now)).put("widgets", widgets)
            .put("awqat", awqat ?: JSONObject.NULL).put("awqatState", awqatState)
            .put("myTasks", JSONArray(tasks.values.toList())).toString())
    }
}

@Implements(WebView::class)
class PortalWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Portal.loads += url
        Portal.views += view
        webViewClient?.onPageStarted(view, url, null)
        if (!Safe.isOrigin(url, BuildConfig.ORIGIN)) return
        val bridge = getJavascriptInterface("MRDSAndroid") ?: return
        // The page's script runs once the load has gone on, as the engine runs it.
        Handler(Looper.getMainLooper()).post { Portal.run(bridge) }
    }
}
