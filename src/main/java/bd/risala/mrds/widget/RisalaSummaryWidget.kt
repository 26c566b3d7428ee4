/*
 * Renders the home-screen summary widget as a Glance composition. provideGlance reads a draw tick
 * from Preferences state, reduces the measured size to a Size value and builds a SummaryView from
 * WidgetSource data. Content then lays that view out as a header, a KPI grid, a quick-action strip
 * and, on LARGE only, a footer. Every tappable element launches MainActivity with an in-app path
 * under PathKey. The view is rebuilt only when the tick or size changes, so fresh data shows once
 * the stored tick moves on.
 */
package bd.risala.mrds.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.ColorFilter
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.action.actionStartActivity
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
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bd.risala.mrds.MainActivity
import bd.risala.mrds.R
import bd.risala.mrds.RisalaSummary
import bd.risala.mrds.Size
import bd.risala.mrds.Snapshot
import bd.risala.mrds.SummaryView

/**
 * The Al-Risala summary widget. Composes from the cached [Snapshot]
 * provided by [WidgetSource].
 *
 * Every tile links to the app by launching [MainActivity] with an in-app
 * path passed through [PathKey].
 */
class RisalaSummaryWidget : GlanceAppWidget() {

  // Responsive layouts for the SMALL, MEDIUM and LARGE sizes.
  override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, MEDIUM, LARGE))

  // The Preferences state carries the draw tick; the body re-reads the
  // snapshot from WidgetSource itself.
  override val stateDefinition = PreferencesGlanceStateDefinition

  /**
   * provideContent keeps this composition live, and with Responsive mode the body is composed once
   * for each declared size.
   */
  override suspend fun provideGlance(context: Context, id: GlanceId) =
      provideContent {
        // A widget with no tick in its state yet reads as 0, so its first draw still has a stable
        // key.
        val tick = currentState<Preferences>()[DRAW_TICK] ?: 0L
        // Under SizeMode.Responsive this is the declared size being rendered, not the exact host
        // bounds.
        val localSize = LocalSize.current
        // sizeOf turns the width and height into the Size value that the layout branches on below.
        val size = sizeOf(localSize.width.value, localSize.height.value)
        // Keyed off the tick and size so it recomputes on each redraw.
        val view = remember(tick, size) {
          // WidgetSource.now() is read only inside this block, so the shown time is fixed until
          // the tick or size changes.
          RisalaSummary.view(
              WidgetSource.snapshot(context),
              WidgetSource.status(context),
              WidgetSource.privacy(context),
              size,
              WidgetSource.now())
        }
        Content(view, size)
      }

  /**
   * The body column takes defaultWeight, so it absorbs spare height and pushes the quick-action
   * strip and footer to the bottom.
   */
  @Composable
  private fun Content(view: SummaryView, size: Size) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(NAVY)
            .cornerRadius(16.dp)
            .padding(10.dp)) {

      // --- Header (whole strip opens the app)
      Column(modifier = GlanceModifier.fillMaxWidth()) {
        // The header title is tappable and opens the app at path "/".
        Header(
            "মাহাদুর রিসালা",
            GlanceModifier.clickable(
                actionStartActivity<MainActivity>(actionParametersOf(PathKey to "/"))))
        // The date is clipped to one line so it cannot push the KPI grid down.
        Text(
            text = view.date,
            style = TextStyle(color = OFF_WHITE, fontSize = 11.sp),
            maxLines = 1,
            modifier = GlanceModifier.padding(top = 4.dp))
      }

      // --- Body: KPIs + attention
      Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(top = 4.dp)) {
        val message = view.message
        // With no message the line is skipped entirely, and the KPI rows move up.
        if (message != null) {
          // Only the tone "warn" turns the text amber; any other tone, or none, stays muted.
          Text(
              text = message,
              style = TextStyle(color = if (view.messageTone == "warn") AMBER else MUTED, fontSize = 11.sp),
              maxLines = 2)
        }
        // KPI tiles as rows of 2.
        view.items.chunked(2).forEach { rowItems ->
          Row(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp)) {
            // Each tile has an equal weight, so two tiles split the row in half, and tapping one
            // opens its own link.
            rowItems.forEach { item ->
              Column(
                  modifier = GlanceModifier
                      .defaultWeight()
                      .padding(end = 4.dp)
                      .clickable(
                          actionStartActivity<MainActivity>(
                              actionParametersOf(PathKey to item.link)))) {
                // The value is drawn bold and coloured by its tone, above a smaller muted label.
                Text(
                    text = item.value,
                    style = TextStyle(color = toneColor(item.tone), fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1)
                Text(
                    text = item.label,
                    style = TextStyle(color = MUTED, fontSize = 9.sp),
                    maxLines = 1)
              }
            }
            // With an odd count, for example 5 items chunked into rows of 2, 2 and 1, the last
            // tile gets a weighted spacer so it stays half width.
            if (rowItems.size == 1) Spacer(GlanceModifier.defaultWeight())
          }
        }
      }

      // --- Quick-action strip
      Column(modifier = GlanceModifier.fillMaxWidth()) {
        // The link set depends on size and is laid out four per row; a short last row has no
        // spacer, so two links each take half the width.
        RisalaSummary.links(size).chunked(4).forEach { rowLinks ->
          Row(modifier = GlanceModifier.fillMaxWidth().padding(top = 3.dp)) {
            rowLinks.forEach { link ->
              Column(
                  modifier = GlanceModifier
                      .defaultWeight()
                      .height(if (size == Size.SMALL) 40.dp else 48.dp)
                      .background(NAVY_2)
                      .cornerRadius(10.dp)
                      .padding(2.dp)
                      .clickable(
                          actionStartActivity<MainActivity>(
                              actionParametersOf(PathKey to link.path))),
                  horizontalAlignment = Alignment.CenterHorizontally,
                  verticalAlignment = Alignment.CenterVertically) {
                // The label doubles as the content description, so the icon stays described on
                // SMALL where the text is hidden.
                Image(
                    provider = ImageProvider(iconOf(link.icon)),
                    contentDescription = link.label,
                    colorFilter = ColorFilter.tint(GOLD),
                    modifier = GlanceModifier.size(20.dp))
                // SMALL tiles are 40dp tall and show the icon alone.
                if (size != Size.SMALL) {
                  Text(
                      text = link.label,
                      style = TextStyle(color = OFF_WHITE, fontSize = 9.sp, textAlign = TextAlign.Center),
                      maxLines = 1)
                }
              }
            }
          }
        }
      }

      // --- Footer (LARGE only)
      if (size == Size.LARGE) {
        // The footer turns amber when the view is stale, and muted otherwise.
        Text(
            text = view.footer,
            style = TextStyle(color = if (view.stale) AMBER else MUTED, fontSize = 9.sp),
            maxLines = 1,
            modifier = GlanceModifier.padding(top = 3.dp))
      }
    }
  }

  /** Maps a quick-link icon key onto its drawable; unknown keys fall back
   * to the tasks icon. */
  fun iconOf(k: String): Int = when (k) {
    "fees" -> R.drawable.ic_ql_fees
    "admissions" -> R.drawable.ic_ql_admissions
    "attendance" -> R.drawable.ic_ql_attendance
    "accounts" -> R.drawable.ic_ql_accounts
    "intizam" -> R.drawable.ic_ql_intizam
    "notices" -> R.drawable.ic_ql_notices
    "activities" -> R.drawable.ic_ql_activities
    else -> R.drawable.ic_ql_tasks
  }
}
