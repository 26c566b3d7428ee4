/*
 * Runs one headless refresh as a WorkManager job. With no network it records an offline attempt at
 * once; otherwise it builds a WebView whose WidgetBridge completes a deferred, then waits on that
 * deferred. Web.configure and the bridge share the pending reference. The WebView is always torn
 * down before the result is chosen, and runs marked "tasks" may ask for a retry.
 */
package bd.risala.mrds

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Runs a refresh headlessly: loads the site in an off-screen WebView and waits
// for the widget bridge to report that data arrived.
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        if (!Refresh.online(context)) {
            // No network: record the attempt as offline, update the widgets and,
            // for task runs, retry while under the attempt cap.
            Store.markAttempt(context, true, true)
            Widgets.refreshAll(context)
            // runAttemptCount starts at 0, so runs 0 to 7 retry and run 8 succeeds, giving at most
            // nine runs.
            return if (inputData.getBoolean(TaskSync.KEY, false) && runAttemptCount < TaskSync.MAX_RUNS) Result.retry()
            else Result.success()
        }

        val done = CompletableDeferred<Unit>()
        val pending = AtomicReference<String>(null)
        var web: WebView? = null
        // The teardown sits in `finally`, so a run that the system cancels (constraints changed,
        // the job replaced) still stops and destroys its WebView.
        val completed = try {
            withContext(Dispatchers.Main) {
                // A WebView has to be created and driven on the main thread, which is why this block
                // switches to Dispatchers.Main.
                val wv = WebView(context)
                // The bridge completes `done` once it has delivered the data.
                Web.configure(wv, WidgetBridge(context, pending) { done.complete(Unit) }, pending, false)
                wv.loadUrl("${BuildConfig.ORIGIN}/")
                web = wv
            }
            // Wait up to 90 seconds for the bridge; null means it timed out.
            withTimeoutOrNull(90000L) { done.await() } != null
        } finally {
            withContext(NonCancellable + Dispatchers.Main) {
                // Teardown is posted to the main looper, so it runs after the current main-thread
                // work; `web` was set inside the earlier Main block.
                Handler(Looper.getMainLooper()).post {
                    web?.stopLoading()
                    web?.destroy()
                }
            }
        }
        if (!completed) {
            // Timed out: record the failed attempt, noting whether the network
            // has dropped meanwhile, and update the widgets.
            Store.markAttempt(context, true, !Refresh.online(context))
            Widgets.refreshAll(context)
        }
        // Task runs retry while task changes are still pending, up to the attempt cap.
        val drain = inputData.getBoolean(TaskSync.KEY, false) && TaskSync.stillPending(context)
        // A run whose bridge finished still retries while task changes remain pending.
        if (drain && runAttemptCount < TaskSync.MAX_RUNS) return Result.retry()
        return Result.success()
    }
}
