package bd.risala.mrds

/** Open tasks (nullable), pending count and notices. */
data class TaskBoard(
  val tasks: List<MyTask>?,
  val pendingCount: Int,
  val notices: List<SyncNotice>,
)
