/*
 * Holds constants shared by the Glance widget code: fixed colour providers, three width-by-height
 * size buckets, a String action parameter key and a Long preferences key.
 */
package bd.risala.mrds.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.action.ActionParameters
import androidx.glance.unit.ColorProvider

// Brand palette.
private val NAVY = ColorProvider(Color(0xFF0F1F3D))
/**
 * Each ColorProvider wraps one fixed ARGB colour, so it gives the same colour in light and dark
 * themes.
 */
private val WHITE = ColorProvider(Color(0xFFFFFFFF))
private val GOLD = ColorProvider(Color(0xFFC9A227))
private val GOLD_LIGHT = ColorProvider(Color(0xFFF3E7C2))
private val GREEN = ColorProvider(Color(0xFF7FD3A5))
private val AMBER = ColorProvider(Color(0xFFF2C14E))
private val MUTED = ColorProvider(Color(0xFFB9C3D6))

// Widget size buckets.
private val SMALL = DpSize(110.dp, 60.dp)
private val MEDIUM = DpSize(220.dp, 110.dp)
private val LARGE = DpSize(250.dp, 230.dp)

// Action parameter key holding a path.
private val PathKey = ActionParameters.Key<String>("path")
/**
 * Unlike the private constants above, this key is public, so code in other files can read or write
 * the Long stored under "draw" in preferences.
 */
val DRAW_TICK: Preferences.Key<Long> = longPreferencesKey("draw")
