/*
 * Binds this receiver to a new ApprovalsWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class ApprovalsReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = ApprovalsWidget() }
