package bd.risala.mrds

/**
 * The device-local personal-task queue: actions still to send, actions
 * already applied, and sync notices.
 */
data class TaskQueue(
  val pending: List<TaskAction> = emptyList(),
  val applied: List<TaskAction> = emptyList(),
  val notices: List<SyncNotice> = emptyList(),
)
