/*
 * Handles a widget tap by writing a task's done flag to PersonalTaskStore and then refreshing
 * every widget. If either parameter is missing, it returns before any write or refresh happens.
 */
package bd.risala.mrds.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

import bd.risala.mrds.PersonalTaskStore
import bd.risala.mrds.Widgets

/**
 * Toggle a task done from the widget — writes into the local task store,
 * then repaints every widget.
 */
class ToggleTaskAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[TaskIdKey] ?: return
        val done = parameters[TaskDoneKey] ?: return
        try {
            // A null store skips the write, and a rejected id is swallowed, so the refresh below
            // runs in both cases.
            PersonalTaskStore.current(context)?.setDone(id, done)
        } catch (_: IllegalArgumentException) {
            // Invalid id — ignored.
        }
        Widgets.refreshAll(context)
    }
}
