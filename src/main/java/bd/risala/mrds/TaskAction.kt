package bd.risala.mrds

/**
 * One queued request.
 */
data class TaskAction(
    val aid: String,
    val type: String,
    val ref: String?,
    val title: String?,
    val note: String?,
    val dueDate: String?,
    val dueMinute: Int?,
    val createdAt: Long,
    val attempts: Int = 0,
    val leaseUntil: Long = 0,
    val ackAt: Long = 0,
    val serverId: String? = null,
)
