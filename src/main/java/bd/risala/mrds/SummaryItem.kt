package bd.risala.mrds

/** One summary row. */
data class SummaryItem(
    val key: String,
    val label: String,
    val value: String,
    val tone: String?,
    val link: String,
)
