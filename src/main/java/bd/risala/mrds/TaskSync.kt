/*
 * Schedules background sync of personal-task actions through WorkManager and lets callers ask
 * whether any actions remain. kick enqueues a network-gated RefreshWorker run, flagged with KEY,
 * under one fixed unique name. stillPending reads the signed-in user's stored queue through
 * TaskQueueFiles.
 */
package bd.risala.mrds

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Personal-task action sync. Enqueues a unique `APPEND_OR_REPLACE` work chain
 * that runs [RefreshWorker] with the [KEY] flag once the network is connected.
 */
object TaskSync {
  const val KEY = "tasks"
  const val MAX_RUNS = 8

  /**
   * APPEND_OR_REPLACE appends the new request after any unfinished chain under the same name, or
   * starts a new chain if the earlier one failed or was cancelled. Any exception from WorkManager
   * is swallowed, so kick never throws.
   */
  fun kick(ctx: Context) {
    try {
      WorkManager.getInstance(ctx).enqueueUniqueWork(
        "mrds-tasks-sync",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        OneTimeWorkRequestBuilder<RefreshWorker>()
          .setInputData(workDataOf(KEY to true))
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build(),
          )
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
          .build(),
      )
    } catch (_: Exception) {
    }
  }

  /** True iff signed in and the current user's queue still has pending task actions. */
  fun stillPending(ctx: Context): Boolean {
    // A signed-out status returns false before any user record or queue file is read.
    if (Store.status(ctx).signedOut) return false
    val uid = Store.load(ctx)?.userId ?: return false
    return TaskQueueFiles.read(ctx, uid).pending.isNotEmpty()
  }
}
