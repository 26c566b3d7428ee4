package bd.risala.mrds.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

import bd.risala.mrds.R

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
