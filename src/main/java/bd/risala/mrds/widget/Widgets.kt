/*
 * Holds the widget constants that NewWidgets.kt does not: the white colour provider and the Long
 * preferences key that marks a redraw.
 */
package bd.risala.mrds.widget

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.unit.ColorProvider

/**
 * Each ColorProvider wraps one fixed ARGB colour, so it gives the same colour in light and dark
 * themes.
 */
internal val WHITE = ColorProvider(Color(0xFFFFFFFF))

/**
 * This key is public, so code in other files can read or write the Long stored under "draw" in
 * preferences.
 */
val DRAW_TICK: Preferences.Key<Long> = longPreferencesKey("draw")
