/*
 * Binds this receiver to a new TasksReceiver's TasksWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class TasksReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = TasksWidget() }
