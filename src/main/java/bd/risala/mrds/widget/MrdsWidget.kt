/*
 * Draws a home-screen widget from data already saved on the device. provideGlance reads the Store
 * snapshot, status and privacy once per DRAW_TICK value and picks one of three layout sizes.
 * Render.view turns these into a WidgetView, which Content lays out as a tappable card. Subclasses
 * supply only the id string passed to Render.view.
 */
package bd.risala.mrds.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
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
import androidx.glance.text.TextStyle
import androidx.glance.GlanceId
import bd.risala.mrds.MainActivity
import bd.risala.mrds.Privacy
import bd.risala.mrds.R
import bd.risala.mrds.Render
import bd.risala.mrds.Size
import bd.risala.mrds.Snapshot
import bd.risala.mrds.Status
import bd.risala.mrds.Store
import bd.risala.mrds.WidgetView

/** Base AppWidget. Data is never fetched here — it is read from the local Store. */
abstract class MrdsWidget(private val id: String) : GlanceAppWidget() {

    /**
     * Preferences-backed state holds DRAW_TICK; a new value makes the next composition read the
     * Store again.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * In responsive mode the content is laid out once for each of these sizes, so LocalSize
     * reports one of them rather than the exact cell size.
     */
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM, LARGE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // DRAW_TICK only keys the remembered Store read; a new tick reloads it.
            val tick = currentState(DRAW_TICK) ?: 0L
            // Keyed on tick, so recompositions with the same tick reuse one read; at records when
            // the data was read, not when each frame is drawn.
            val drawn = remember(tick) {
                Drawn(Store.load(context), Store.status(context), Store.privacy(context),
                    System.currentTimeMillis())
            }
            val localSize = LocalSize.current
            // LARGE needs both height and width. A size wide enough for LARGE but too short falls
            // through to the width-only MEDIUM test, and anything narrower is SMALL.
            val size = when {
                localSize.height >= LARGE.height &&
                    localSize.width >= LARGE.width -> Size.LARGE
                localSize.width >= MEDIUM.width -> Size.MEDIUM
                else -> Size.SMALL
            }
            // this.id is the class's string id, not the GlanceId parameter it shadows.
            Content(Render.view(this.id, drawn.snap, drawn.status, drawn.privacy,
                size, drawn.at), size)
        }
    }

    @Composable
    private fun Content(view: WidgetView, size: Size) {
        // The whole card is one click target that starts MainActivity with view.link under
        // PathKey.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(NAVY)
                .cornerRadius(16.dp)
                .padding(10.dp)
                .clickable(actionStartActivity<MainActivity>(
                    actionParametersOf(PathKey to view.link))),
        ) {
            // Header: logo + title
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Image(provider = ImageProvider(R.drawable.mrds_logo),
                    contentDescription = null,
                    modifier = GlanceModifier.size(18.dp))
                Spacer(GlanceModifier.width(6.dp))
                Text(view.title, style = TextStyle(color = GOLD_LIGHT,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold), maxLines = 1)
            }
            // The header rule is a 2 dp full-width Spacer with a GOLD background.
            Spacer(GlanceModifier.height(2.dp).fillMaxWidth().background(GOLD))
            Spacer(GlanceModifier.height(6.dp))

            // Only a non-null message is shown; any tone other than "warn" or "ok" is drawn in
            // MUTED.
            view.message?.let {
                Text(it, style = TextStyle(
                    color = when (view.messageTone) { "warn" -> AMBER; "ok" -> GREEN; else -> MUTED },
                    fontSize = 12.sp), maxLines = 3)
            }
            // Data lines, in their own Column: Glance keeps at most ten children in one Column.
            Column(GlanceModifier.fillMaxWidth()) { view.lines.forEach { (l, r) ->
                Row(GlanceModifier.fillMaxWidth().padding(vertical = 1.dp)) {
                    // The weight lets the label take the leftover width, which pushes the value to
                    // the right edge.
                    Text(l, modifier = GlanceModifier.defaultWeight(),
                        style = TextStyle(color = MUTED, fontSize = 11.sp), maxLines = 1)
                    Text(r, style = TextStyle(color = WHITE,
                        fontSize = if (size == Size.SMALL) 14.sp else 13.sp,
                        fontWeight = FontWeight.Bold), maxLines = 1)
                }
            } }
            // The gap before the bullet rows appears only when there is at least one row.
            view.rows.takeIf { it.isNotEmpty() }?.let { Spacer(GlanceModifier.height(4.dp)) }
            Column(GlanceModifier.fillMaxWidth()) { view.rows.forEach {
                Text("• $it", style = TextStyle(color = WHITE, fontSize = 11.sp), maxLines = 1)
            } }
            // Takes the spare height so the footer sits at the bottom of the card.
            Spacer(GlanceModifier.defaultWeight())
            // A stale view draws its footer in AMBER instead of MUTED.
            Text(view.footer,
                style = TextStyle(color = if (view.stale) AMBER else MUTED, fontSize = 10.sp),
                maxLines = 1)
        }
    }

    /**
     * Bundles one Store read with the time it was taken, so remember holds a single value.
     */
    private data class Drawn(
        val snap: Snapshot?,
        val status: Status,
        val privacy: Privacy,
        val at: Long,
    )
}
