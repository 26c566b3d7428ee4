package bd.risala.mrds

/**
 * A per-request outcome: the task title, what happened, and when.
 */
data class SyncNotice(
    val aid: String,
    val title: String,
    val message: String,
    val at: Long,
)
