/*
 * Receives the redraw alarm that Tick books: redraws every placed widget and books the next one.
 */
package bd.risala.mrds

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Widgets.refreshAll(context)
        Tick.schedule(context)
    }
}
