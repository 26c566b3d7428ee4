/*
 * Redraws every placed widget off the caller's thread. For each widget kind, it finds the placed
 * instances, stamps them with one timestamp and asks Glance to update them.
 */
package bd.risala.mrds

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import bd.risala.mrds.widget.DRAW_TICK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Widgets {
  /**
   * The SupervisorJob keeps one failed refresh from cancelling the scope for later calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun refreshAll(ctx: Context) {
    // The launched coroutine outlives this call, so it keeps only the application context.
    val app = ctx.applicationContext
    scope.launch {
      // Every widget in one pass gets the same tick value.
      val now = System.currentTimeMillis()
      val glance = GlanceAppWidgetManager(app)
      val manager = AppWidgetManager.getInstance(app)
      for (kind in WidgetPanel.Kind.entries) {
        for (appWidgetId in manager.getAppWidgetIds(ComponentName(app, kind.provider))) {
          val id = glance.getGlanceIdBy(appWidgetId)
          // Bumping the draw tick changes the widget state so Glance redraws it.
          updateAppWidgetState(app, PreferencesGlanceStateDefinition, id) { prefs ->
            prefs.toMutablePreferences().also { it[DRAW_TICK] = now }
          }
          // This runs after the state write, so the redraw sees the new tick.
          kind.widget.update(app, id)
        }
      }
    }
  }
}
