/*
 * An immutable server task with optional due date and minute.
 */
package bd.risala.mrds

data class ServerTask(
    val id: String,
    val title: String,
    val dueDate: String?,
    val dueMinute: Int?,
    val status: String,
    val canReopen: Boolean,
    val updatedAt: Long,
)
