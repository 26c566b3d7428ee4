/*
 * One validated widget snapshot as Payload.parse builds it: whose it is, when it was synced, the
 * Dhaka day it describes, the widgets by id, the prayer-times block and the server's task list.
 */
package bd.risala.mrds

data class Snapshot(
    val userId: String,
    val syncedAt: Long,
    val today: String,
    val widgets: Map<String, Widget>,
    val awqat: Awqat?,
    val awqatState: String,
    val myTasks: List<ServerTask>?,
)
