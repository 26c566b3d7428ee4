/*
 * Queues RefreshWorker through WorkManager, either as a unique hourly job or as a unique one-off
 * run. It also offers a check for a validated active network. The two unique names keep the
 * periodic and immediate jobs independent of each other.
 */
package bd.risala.mrds

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules hourly background widget refreshes and one-off refreshes on
 * demand through WorkManager.
 */
object Refresh {
    /**
     * Applies only to the periodic job. The one-off job in now() requires a network but ignores
     * battery level.
     */
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresBatteryNotLow(true)
        .build()

    /** Idempotent: KEEP leaves an already scheduled periodic job in place. */
    fun schedule(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "mrds-widgets", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RefreshWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints).build(),
        )
    }

    /** One-shot refresh now. REPLACE so a newer request supersedes a pending one. */
    fun now(ctx: Context) {
        // REPLACE cancels a still-pending one-off request under this name, so repeated calls leave
        // at most one queued.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "mrds-widgets-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RefreshWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build(),
        )
    }

    /** True when the active network has validated internet connectivity. */
    fun online(ctx: Context): Boolean {
        // Any missing service, network or capability object yields false rather than an exception.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
