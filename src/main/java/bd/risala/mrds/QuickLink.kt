package bd.risala.mrds

/**
 * One RISALA quick link: a key, the label shown, the path opened and its icon.
 */
data class QuickLink(
    val key: String,
    val label: String,
    val path: String,
    val icon: String,
)
