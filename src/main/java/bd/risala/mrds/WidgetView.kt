/*
 * Holds the text pieces, stale flag and link that a widget displays.
 */
package bd.risala.mrds

data class WidgetView(
    val title: String,
    val message: String?,
    val messageTone: String?,
    val lines: List<Pair<String, String>>,
    val rows: List<String>,
    val footer: String,
    val stale: Boolean,
    val link: String,
)
