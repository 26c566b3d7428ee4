/*
 * Binds this receiver to a new AlertsWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class AlertsReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = AlertsWidget() }
