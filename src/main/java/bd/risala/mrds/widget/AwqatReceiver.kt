/*
 * Binds this receiver to a new AwqatWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class AwqatReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = AwqatWidget() }
