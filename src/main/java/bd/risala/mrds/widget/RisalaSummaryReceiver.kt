/*
 * Binds this receiver to a new RisalaSummaryWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class RisalaSummaryReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = RisalaSummaryWidget() }
