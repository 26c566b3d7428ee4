/*
 * Renders a home-screen widget that shows a summary of the "tasks" panel, followed by the next few
 * personal tasks. Each time the DRAW_TICK value in the widget state changes, provideGlance
 * rebuilds a snapshot: the rendered panel view, the personal task board (which may be null) and
 * today's date. Content then lays that snapshot out according to the size bucket the host reports.
 * A task row either runs ToggleTaskAction or opens the app. The header, the overflow link and the
 * quick-add button start activities. Nothing is written back from the layout code itself.
 */
package bd.risala.mrds.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import bd.risala.mrds.AwqatTime
import bd.risala.mrds.Fmt
import bd.risala.mrds.MainActivity
import bd.risala.mrds.MyTask
import bd.risala.mrds.PersonalTaskLogic
import bd.risala.mrds.PersonalTaskStore
import bd.risala.mrds.PersonalTasksActivity
import bd.risala.mrds.QuickAddActivity
import bd.risala.mrds.Render
import bd.risala.mrds.Size
import bd.risala.mrds.TaskBoard
import bd.risala.mrds.WidgetView

/**
 * Tasks quick widget: the "tasks" panel summary plus the next personal tasks,
 * with a quick-add button and tap-to-toggle rows.
 */
class TasksQuickWidget : GlanceAppWidget() {
    /**
     * The host picks one of these three sizes, and LocalSize reports it; sizeOf turns those
     * dimensions into the Size used to choose a layout.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, MEDIUM, LARGE))
    /**
     * Preferences-backed state is what lets currentState(DRAW_TICK) read the tick below.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Re-render whenever the draw tick changes.
            val tick = currentState(DRAW_TICK) ?: 0L

            // remember is keyed on the tick, so the sources are read again only when the tick
            // changes. A recomposition caused only by a size change reuses the same view, board
            // and date.
            val (view, board, today) = remember(tick) {
                val snap = WidgetSource.snapshot(context)
                val status = WidgetSource.status(context)
                val now = WidgetSource.now()
                val repo = PersonalTaskStore.current(context)
                Triple(
                    Render.view("tasks", snap, status, WidgetSource.privacy(context), Size.MEDIUM, now),
                    repo?.board(),
                    AwqatTime.dhakaDate(now),
                )
            }
            // The actual size affects only the layout here; the panel view above is always built
            // with Size.MEDIUM.
            val dpSize = LocalSize.current
            Content(view, board, today, sizeOf(dpSize.width.value, dpSize.height.value))
        }
    }

    @Composable
    private fun Content(view: WidgetView, board: TaskBoard?, today: String, size: Size) {
        // The task column takes the leftover height through defaultWeight, which pushes the
        // freshness footer to the bottom of the widget.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(NAVY).cornerRadius(16.dp).padding(10.dp),
        ) {
            // Header row: branding (opens the tasks path in the app) and the
            // quick-add button.
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = GlanceModifier.defaultWeight().clickable(
                            actionStartActivity<MainActivity>(actionParametersOf(PathKey to "/tasks")),
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { HeaderRow() }
                    // Quick-add appears only when a task board exists and the widget is not in the
                    // small bucket, so a small widget shows branding alone.
                    if (board != null && size != Size.SMALL) {
                        Text(
                            "＋",
                            modifier = GlanceModifier.size(30.dp).background(GOLD).cornerRadius(15.dp)
                                .clickable(actionStartActivity<QuickAddActivity>()),
                            style = TextStyle(color = NAVY, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                        )
                    }
                }
                // A thin gold rule sits under the header, spanning the full width.
                Spacer(modifier = GlanceModifier.height(2.dp).fillMaxWidth().background(GOLD))
            }

            // Panel message and summary lines.
            Column(modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp)) {
                // The message is drawn in amber only when messageTone is exactly "warn"; any other
                // tone uses the muted colour.
                view.message?.let { line ->
                    Text(
                        line,
                        style = TextStyle(color = if (view.messageTone == "warn") AMBER else MUTED, fontSize = 11.sp),
                        maxLines = 2,
                    )
                }
                if (view.lines.isNotEmpty()) {
                    // The small layout joins at most two label/stat pairs into one line. For
                    // example, two pairs ("A","1") and ("B","2") become "A 1 · B 2".
                    if (size == Size.SMALL) {
                        Text(
                            view.lines.take(2).joinToString(" · ") { "${it.first} ${it.second}" },
                            style = TextStyle(color = OFF_WHITE, fontSize = 11.sp),
                            maxLines = 2,
                        )
                    } else {
                        // Larger layouts give each of up to four stats an equal-weight column,
                        // with the stat above its label.
                        Row(modifier = GlanceModifier.fillMaxWidth()) {
                            for ((label, stat) in view.lines.take(4)) {
                                Column(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(stat, style = TextStyle(color = OFF_WHITE, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                                    Text(label, style = TextStyle(color = MUTED, fontSize = 9.sp), maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }

            // Personal tasks.
            Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(top = 4.dp)) {
                // The whole task section is skipped when there is no board or the widget is small,
                // leaving that weighted column empty.
                if (board != null && size != Size.SMALL) {
                    // Changes MRDS did not accept lead the list.
                    if (board.notices.isNotEmpty()) {
                        // Only one status line is shown. Rejected notices take priority over a
                        // pending count, and a pending count takes priority over the
                        // not-yet-loaded note.
                        val n = Fmt.bn(board.notices.size.toString())
                        Text(
                            "${n}টি পরিবর্তন MRDS গ্রহণ করেনি — সব দেখুন",
                            style = TextStyle(color = RED, fontSize = 10.sp),
                            maxLines = 1,
                        )
                    } else if (board.pendingCount > 0) {
                        // Local changes still waiting to sync.
                        Text(
                            "সিঙ্ক বাকি: ${Fmt.bn(board.pendingCount.toString())}টি পরিবর্তন",
                            style = TextStyle(color = AMBER, fontSize = 10.sp),
                            maxLines = 1,
                        )
                    } else if (board.tasks == null) {
                        // The task list has not arrived from MRDS yet.
                        Text("MRDS থেকে কাজের তালিকা এখনো আসেনি", style = TextStyle(color = AMBER, fontSize = 10.sp), maxLines = 1)
                    }
                    // A null task list is treated as empty, so ordering and counting still work
                    // before the list arrives.
                    val all = board.tasks.orEmpty()
                    // PersonalTaskLogic.ordered picks and sorts the tasks for today. The large
                    // layout keeps the first five and the others keep three.
                    val order = PersonalTaskLogic.ordered(all, today).take(if (size == Size.LARGE) 5 else 3)
                    // The empty hint is suppressed while tasks is null, because the amber
                    // not-loaded line above already covers that case.
                    if (order.isEmpty() && board.tasks != null) {
                        Text("কোনো খোলা কাজ নেই — ＋ চেপে যোগ করুন", style = TextStyle(color = MUTED, fontSize = 11.sp), maxLines = 1)
                    }
                    for (t in order) TaskRow(t, today)
                    // Overflow counts only tasks that are not done, so done rows shown in the list
                    // do not reduce it. For example, with 7 open tasks of which 3 are displayed,
                    // overflow is 4. If none are hidden, the link shows the plain text.
                    val open = all.count { !it.done }
                    val shown = order.count { !it.done }
                    // Link to the full list, with the number of open tasks not shown here.
                    val overflow = open - shown
                    // The count appears in the link text only when overflow is positive; otherwise
                    // the bare link is shown.
                    val seeAll = if (overflow > 0) "সব দেখুন (আরও ${Fmt.bn(overflow.toString())}টি) ›" else "সব দেখুন ›"
                    Text(
                        seeAll,
                        modifier = GlanceModifier.padding(top = 2.dp)
                            .clickable(actionStartActivity<PersonalTasksActivity>()),
                        style = TextStyle(color = GOLD_LIGHT, fontSize = 11.sp),
                        maxLines = 1,
                    )
                }
            }

            // Freshness footer.
            Text(
                view.footer,
                style = TextStyle(color = if (view.stale) AMBER else MUTED, fontSize = 10.sp),
                maxLines = 1,
            )
        }
    }

    /**
     * Draws one task row: a checkbox glyph, the title taking the spare width, and an optional
     * right-hand label. The whole row is a click target. When canToggle is true, the row sends
     * ToggleTaskAction the task id and the negated done flag, so the callback receives the state
     * to set rather than a request to flip it. Otherwise the row opens the app's tasks path.
     */
    @Composable
    private fun TaskRow(task: MyTask, today: String) {
        // Unsynced tasks show their sync state instead of a due label.
        val due = when {
            // For a pending task the fixed sync label replaces the due label, so dueLabel is not
            // consulted.
            task.pending -> "সিঙ্ক বাকি"
            else -> PersonalTaskLogic.dueLabel(task, today)
        }
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp)
                .clickable(
                    if (task.canToggle) {
                        // Toggle the done state in place.
                        actionRunCallback<ToggleTaskAction>(
                            actionParametersOf(
                                TaskIdKey to task.id,
                                TaskDoneKey to !task.done,
                            ),
                        )
                    } else {
                        // Not toggleable here: open the tasks path in the app.
                        actionStartActivity<MainActivity>(actionParametersOf(PathKey to "/tasks"))
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph and its colour follow done: green for a ticked box, light gold for an
            // empty one.
            Text(
                if (task.done) "☑" else "☐",
                style = TextStyle(color = if (task.done) GREEN else GOLD_LIGHT, fontSize = 15.sp),
            )
            // A fixed gap separates the glyph from the title.
            Spacer(modifier = GlanceModifier.width(6.dp))
            // The title's weight pushes the due label to the right edge. Done titles are muted and
            // struck through.
            Text(
                task.title,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = if (task.done) MUTED else OFF_WHITE,
                    fontSize = 12.sp,
                    textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None,
                ),
                maxLines = 1,
            )
            // dueLabel may return null, and in that case no label is drawn.
            if (due != null) {
                Text(
                    due,
                    style = TextStyle(
                        color = when {
                            // Only an exact match with this label is shown in red.
                            due == "দেরি" -> RED
                            // Labels starting with this prefix, and every pending row's sync
                            // label, are shown in amber; all other labels are muted.
                            due.startsWith("আজ") || task.pending -> AMBER
                            else -> MUTED
                        },
                        fontSize = 10.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}
