/*
 * Binds this receiver to a new FinanceWidget via glanceAppWidget.
 */
package bd.risala.mrds.widget

import androidx.glance.appwidget.GlanceAppWidget

class FinanceReceiver : MrdsReceiver() { override val glanceAppWidget: GlanceAppWidget = FinanceWidget() }
