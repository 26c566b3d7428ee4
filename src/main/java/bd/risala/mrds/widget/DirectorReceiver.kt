/*
 * Binds this receiver to a new DirectorWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class DirectorReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = DirectorWidget() }
