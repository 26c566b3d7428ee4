/*
 * Holds replaceable suppliers for snapshot, status, privacy and the current time, which default to
 * Store and the system clock.
 */
package bd.risala.mrds.widget

import android.content.Context

import bd.risala.mrds.Privacy
import bd.risala.mrds.Snapshot
import bd.risala.mrds.Status
import bd.risala.mrds.Store

/**
 * Where a widget's data comes from. By default it reads from [Store];
 * each source can be replaced.
 */
object WidgetSource {
    @Volatile var snapshot: (Context) -> Snapshot? = { Store.load(it) }
    @Volatile var status: (Context) -> Status = { Store.status(it) }
    @Volatile var privacy: (Context) -> Privacy = { Store.privacy(it) }
    @Volatile var now: () -> Long = { System.currentTimeMillis() }
}
