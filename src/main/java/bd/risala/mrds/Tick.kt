/*
 * Keeps at most one widget redraw alarm booked, at the time Render.nextRedrawMs gives for the
 * stored state. The fixed request code 7 and fixed action make every call resolve to the same
 * PendingIntent, so cancel followed by a new booking replaces the old alarm.
 */
package bd.risala.mrds

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Single alarm tick for widget redraws. Exact alarms when permitted;
 * otherwise an inexact one-minute window.
 */
object Tick {
  private const val ACTION = "bd.risala.mrds.WIDGET_TICK"

  private fun intent(ctx: Context) = PendingIntent.getBroadcast(
    ctx, 7,
    Intent(ctx, TickReceiver::class.java).setAction(ACTION),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )

  /** Cancels any pending tick and books one at the time given by
   *  [Render.nextRedrawMs] for the stored state. */
  fun schedule(ctx: Context) {
    val app = ctx.applicationContext
    val am = app.getSystemService(AlarmManager::class.java) ?: return
    val now = System.currentTimeMillis()
    val at = Render.nextRedrawMs(Store.load(app), now)
    val pi = intent(app)
    am.cancel(pi)
    try {
      // From Android 12, exact alarms need permission; without it, the alarm fires within a 60 000
      // ms window starting at `at`. A SecurityException falls back to a plain inexact set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
        am.setWindow(AlarmManager.RTC, at, 60_000, pi)
      } else {
        am.setExact(AlarmManager.RTC, at, pi)
      }
    } catch (_: SecurityException) {
      am.set(AlarmManager.RTC, at, pi)
    }
  }
}
