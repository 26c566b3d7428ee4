/*
 * Holds everything needed to render one day's summary screen.
 */
package bd.risala.mrds

data class SummaryView(
    val date: String,
    val items: List<SummaryItem>,
    val message: String?,
    val messageTone: String?,
    val footer: String,
    val stale: Boolean,
)
