/*
 * Holds the shared palette, size thresholds, action parameter keys and small composables used by
 * the Glance widgets. sizeOf turns a widget's dp dimensions into a Size class by comparing them
 * against the LARGE and MEDIUM thresholds. toneColor maps a tone string to a palette colour.
 * Header draws the logo and title row with a gold rule beneath it; HeaderRow is the content of such
 * a row with the fixed tasks title, for callers that draw their own Row and rule.
 */
package bd.risala.mrds.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import bd.risala.mrds.R
import bd.risala.mrds.Size

internal val NAVY = ColorProvider(Color(0xFF0F1F3D))
internal val NAVY_2 = ColorProvider(Color(0xFF1A2D52))
internal val OFF_WHITE = ColorProvider(Color(0xFFF7F3EA))
internal val GOLD = ColorProvider(Color(0xFFC9A227))
internal val GOLD_LIGHT = ColorProvider(Color(0xFFF3E7C2))
internal val GREEN = ColorProvider(Color(0xFF7FD3A5))
internal val AMBER = ColorProvider(Color(0xFFF2C14E))
internal val RED = ColorProvider(Color(0xFFF08A8A))
internal val MUTED = ColorProvider(Color(0xFFB9C3D6))

/**
 * SZ is shared: it is both SMALL's width and MEDIUM's height.
 */
private val SZ = 110.dp
internal val SMALL = DpSize(SZ, 60.dp)
internal val MEDIUM = DpSize(220.dp, SZ)
internal val LARGE = DpSize(250.dp, 230.dp)

internal val PathKey = ActionParameters.Key<String>("path")
/**
 * TaskIdKey and TaskDoneKey are public and carry the task id and target done state that
 * ToggleTaskAction reads back.
 */
val TaskIdKey = ActionParameters.Key<String>("taskId")
val TaskDoneKey = ActionParameters.Key<Boolean>("taskDone")

/** Picks the layout size class for a widget of [w] x [h] dp. */
internal fun sizeOf(w: Float, h: Float): Size = when {
    // LARGE needs both dimensions, so 250 x 230 dp is LARGE, but 300 x 200 dp falls through
    // because its height is under 230.
    h >= LARGE.height.value && w >= LARGE.width.value -> Size.LARGE
    // MEDIUM depends on width alone, so 220 x 40 dp is MEDIUM and anything narrower than 220 dp is
    // SMALL whatever its height.
    w >= MEDIUM.width.value -> Size.MEDIUM
    else -> Size.SMALL
}

/**
 * Null or unrecognised tones fall back to OFF_WHITE.
 */
internal fun toneColor(tone: String?): ColorProvider = when (tone) {
    "ok" -> GREEN
    "warn" -> AMBER
    "bad" -> RED
    else -> OFF_WHITE
}

@Composable
internal fun Header(title: String, modifier: GlanceModifier) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().then(modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            provider = ImageProvider(R.drawable.mrds_logo),
            contentDescription = null,
            modifier = GlanceModifier.size(18.dp),
        )
        Spacer(GlanceModifier.width(6.dp))
        Text(
            title,
            style = TextStyle(color = GOLD_LIGHT, fontSize = 13.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
    }
    // The 2 dp gold rule is emitted after the Row rather than inside it, so where it lands depends
    // on the caller's container.
    Spacer(GlanceModifier.height(2.dp).fillMaxWidth().background(GOLD))
}

/** Header row content: the logo followed by the fixed "আমার কাজ" title. */
internal val HeaderRow: @Composable RowScope.() -> Unit = {
    Image(
        provider = ImageProvider(R.drawable.mrds_logo),
        contentDescription = null,
        modifier = GlanceModifier.size(18.dp),
    )
    Spacer(GlanceModifier.width(6.dp))
    Text(
        "আমার কাজ",
        style = TextStyle(color = GOLD_LIGHT, fontSize = 13.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
    )
}
