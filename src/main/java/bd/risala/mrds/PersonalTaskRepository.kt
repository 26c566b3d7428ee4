package bd.risala.mrds

/**
 * Per-user personal task access for the home-screen widget surfaces.
 */
interface PersonalTaskRepository {
    /** Current tasks + notices. */
    fun board(): TaskBoard

    /** Clear the pending notices. */
    fun dismissNotices()

    /** Remove one local-only task by its local id. */
    fun discard(localId: String)

    /** Mark a task done or not done. */
    fun setDone(id: String, done: Boolean)

    /** Add a new task. */
    fun add(title: String, note: String?, dueDate: String?, dueMinute: Int?)
}
