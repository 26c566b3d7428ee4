/*
 * Exposes methods to a WebView page's JavaScript, and each one returns early unless the URL
 * currently held in currentUrl passes Safe.isOrigin. publish saves the payload, prunes that user's
 * task queue up to the payload's syncedAt, and redraws the widgets. taskQueue leases pending
 * actions and returns them as wire JSON. taskResults records results, and clear wipes the stored
 * payload.
 */
package bd.risala.mrds

import android.content.Context
import android.webkit.JavascriptInterface
import java.util.concurrent.atomic.AtomicReference

class WidgetBridge(private val ctx: Context, private val currentUrl: AtomicReference<String>, private val done: (() -> Unit)? = null) {
  private fun trusted() = Safe.isOrigin(currentUrl.get(), BuildConfig.ORIGIN)

  @JavascriptInterface fun publish(json: String) {
    if (!trusted()) return
    val next = Payload.parse(json) ?: return
    val prev = Store.load(ctx)
    // When the stored payload belongs to a different userId, the store is cleared before the new
    // JSON is saved.
    if (prev != null && prev.userId != next.userId) Store.clear(ctx, false)
    Store.save(ctx, json)
    TaskQueueFiles.update(ctx, next.userId) { queue -> PersonalTaskLogic.pruneApplied(queue, next.syncedAt) }
    Widgets.refreshAll(ctx)
    done?.invoke()
  }

  @JavascriptInterface fun taskQueue(userId: String): String {
    // Bad input still gets valid JSON back: an untrusted page, or a blank or over-64-character
    // userId, returns EMPTY_QUEUE.
    if (!trusted() || userId.isBlank() || userId.length > 64) return EMPTY_QUEUE
    var actions = emptyList<TaskAction>()
    // The leased actions are taken out of the lambda, and the lambda returns the updated queue to
    // write.
    TaskQueueFiles.update(ctx, userId) { queue ->
      val (nextActions, nextQueue) = PersonalTaskLogic.lease(queue, System.currentTimeMillis())
      actions = nextActions
      nextQueue
    }
    return if (actions.isEmpty()) EMPTY_QUEUE else PersonalTaskLogic.wire(actions)
  }

  @JavascriptInterface fun taskResults(userId: String, json: String) {
    // Input is checked as in taskQueue, and results JSON is capped at 262,144 characters.
    if (!trusted() || userId.isBlank() || userId.length > 64 || json.length > 256 * 1024) return
    TaskQueueFiles.update(ctx, userId) { queue -> PersonalTaskLogic.applyResults(queue, json, System.currentTimeMillis()) }
    Widgets.refreshAll(ctx)
  }

  @JavascriptInterface fun clear(reason: String) {
    if (!trusted()) return
    Store.clear(ctx, reason == "signed-out")
    Widgets.refreshAll(ctx)
    done?.invoke()
  }

  companion object {
    const val EMPTY_QUEUE = "{\"v\":1,\"actions\":[]}"
  }
}
