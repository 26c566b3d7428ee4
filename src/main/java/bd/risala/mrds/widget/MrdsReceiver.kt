/*
 * The base of every widget receiver: when widgets update, it also keeps the hourly background
 * refresh and the redraw tick booked.
 */
package bd.risala.mrds.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import bd.risala.mrds.Refresh
import bd.risala.mrds.Tick

abstract class MrdsReceiver : GlanceAppWidgetReceiver() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Refresh.schedule(context)
        Tick.schedule(context)
    }
}
