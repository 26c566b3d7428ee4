package bd.risala.mrds

/**
 * One personal task row of the widget snapshot.
 *
 * [pending] marks a row that is queued locally and not yet accepted by the server.
 */
data class MyTask(
    val id: String,
    val title: String,
    val dueDate: String?,
    val dueMinute: Int?,
    val done: Boolean,
    val canToggle: Boolean,
    val pending: Boolean,
)
