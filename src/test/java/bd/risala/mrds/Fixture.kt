/*
 * What every test starts from: the keystore stand-in, an empty portal, a WorkManager for tests,
 * and helpers that sign a user in through the stand-in portal's page, as the app does.
 */
package bd.risala.mrds

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import kotlinx.coroutines.runBlocking
import java.time.Duration
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AndroidKeyStore
import stubs.Portal

object Fixture {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun setUp(): Context {
        AndroidKeyStore.install()
        Portal.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return ctx
    }

    /** A widget entry as the portal's API gives it. */
    fun widget(id: String, state: String = "ok", metrics: List<JSONObject> = emptyList(), rows: List<JSONObject> = emptyList()) =
        JSONObject().put("id", id).put("state", state).put("metrics", JSONArray(metrics)).put("rows", JSONArray(rows))

    fun metric(key: String, label: String, value: Double?, kind: String = "count") =
        JSONObject().put("key", key).put("label", label).put("value", value ?: JSONObject.NULL).put("kind", kind)

    fun row(label: String, value: String? = null) = JSONObject().put("key", label).put("label", label).put("value", value ?: JSONObject.NULL)

    /** Runs the portal's page against a bridge on the portal's origin, as a WebView would. */
    fun portalPage(done: (() -> Unit)? = null) {
        Portal.run(WidgetBridge(ctx, AtomicReference(BuildConfig.ORIGIN + "/"), done))
    }

    /** Signs [user] in: the portal page publishes that user's snapshot. */
    fun signIn(user: String = "teacher-1"): Snapshot {
        Portal.user = user
        portalPage()
        return Store.load(ctx)!!
    }

    /** A stored snapshot as the portal publishes it, for a day that [today] names. */
    fun saveSnapshot(user: String, today: String, widgets: JSONArray = Portal.widgets, awqat: JSONObject? = null) =
        Store.save(ctx, JSONObject().put("v", 1).put("userId", user).put("syncedAt", System.currentTimeMillis())
            .put("today", today).put("widgets", widgets).put("awqat", awqat ?: JSONObject.NULL).toString())

    /** The device's network: validated internet, or none. */
    fun network(online: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        if (online) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        else shadowOf(cm).setDefaultNetworkActive(false).also { shadowOf(cm).setActiveNetworkInfo(null) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, with its clock, until [done] holds (Glance and the workers post to it). */
    fun pump(done: () -> Boolean) {
        repeat(150) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Runs [block] on another thread while the main looper runs, and gives its result. */
    fun <T> offMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking { block() } } }.start()
        pump { result != null }
        return result!!.getOrThrow()
    }

    /** What [widget] draws at [size], as the host would show it. */
    fun draw(widget: GlanceAppWidget, size: DpSize): View =
        offMain { widget.compose(ctx, size = size) }.apply(ctx, FrameLayout(ctx))

    private var nextWidgetId = 1

    /** Places a widget as the launcher does: binds an id to [receiver] and sends it APPWIDGET_UPDATE. */
    fun place(receiver: Class<*>): Int {
        val id = nextWidgetId++
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(ctx, receiver) }
        shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(id, info)
        // Delivered to this receiver alone (Robolectric would hand an explicit broadcast to every
        // receiver whose filter matches).
        (receiver.getDeclaredConstructor().newInstance() as BroadcastReceiver).apply {
            pendingResult = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult::class.java, "create",
                ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, null),
                ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.java, false))
            onReceive(ctx, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        pump { view(id) != null }
        return id
    }

    fun view(id: Int): View? = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)

    /** Every text the view shows, in order. */
    fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The innermost clickable view with a text that is [text]. */
    fun clickable(v: View, text: String): View? {
        if (v is ViewGroup) for (i in 0 until v.childCount) clickable(v.getChildAt(i), text)?.let { return it }
        return v.takeIf { it.hasOnClickListeners() && text in texts(it) }
    }

    /** Taps what shows [text] and gives the activity that the tap started. */
    fun tap(v: View, text: String): Intent? {
        clickable(v, text)!!.performClick()
        idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }
}
