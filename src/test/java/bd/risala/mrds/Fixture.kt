/*
 * What every test starts from: the keystore stand-in, an empty portal, a WorkManager for tests,
 * and helpers that sign a user in through the stand-in portal's page, as the app does.
 */
package bd.risala.mrds

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
