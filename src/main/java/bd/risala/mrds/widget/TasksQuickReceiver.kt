/*
 * Binds this receiver to a new TasksQuickWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class TasksQuickReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = TasksQuickWidget() }
