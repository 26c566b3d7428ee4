/*
 * Binds this receiver to a new AttendanceWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class AttendanceReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = AttendanceWidget() }
