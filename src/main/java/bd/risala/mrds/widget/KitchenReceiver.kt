/*
 * Binds this receiver to a new KitchenWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class KitchenReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = KitchenWidget() }
