/*
 * Serves one user's personal task board by combining the server snapshot with the on-device
 * request queue, and records each edit as a queued request. Reads go through TaskQueueFiles.read
 * and the snap supplier. Writes go through TaskQueueFiles.update, and only add and setDone follow
 * that with TaskSync.kick.
 */
package bd.risala.mrds

import android.content.Context
import java.util.UUID

/**
 * [PersonalTaskRepository] backed by the server: `my_tasks` from the snapshot,
 * mutations appended to the on-device queue and pushed by [TaskSync].
 *
 * When the snapshot is absent or belongs to another user the board is built
 * from the queue alone, and only while a create is queued. Once `my_tasks` is
 * non-null the merge always runs, even for an empty list.
 */
class SyncedTasks(
    private val ctx: Context,
    private val userId: String,
    private val snap: () -> Snapshot?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : PersonalTaskRepository {

    override fun board(): TaskBoard {
        val queue = TaskQueueFiles.read(ctx, userId)
        // A snapshot for a different userId is dropped, so neither its tasks nor its syncedAt feed
        // the merge; syncedAt then falls back to 0.
        val s = snap()?.takeIf { it.userId == userId }
        val myTasks = s?.myTasks
        // The pending count and notices are always returned, even when the task list itself is
        // null.
        return TaskBoard(
            when {
                myTasks != null -> PersonalTaskLogic.merge(myTasks, queue, s?.syncedAt ?: 0)
                // No server list: show the queue only while a create is waiting.
                queue.pending.any { it.type == "create" } ->
                    PersonalTaskLogic.merge(null, queue, s?.syncedAt ?: 0)
                else -> null
            },
            queue.pending.size,
            queue.notices,
        )
    }

    override fun add(title: String, note: String?, dueDate: String?, dueMinute: Int?) {
        TaskQueueFiles.update(ctx, userId) {
            PersonalTaskLogic.enqueueCreate(
                it, title, note, dueDate, dueMinute,
                UUID.randomUUID().toString(), clock(),
            )
        }
        // The sync is kicked only after update returns, so the new action is already written to
        // the queue.
        TaskSync.kick(ctx)
    }

    override fun setDone(id: String, done: Boolean) {
        TaskQueueFiles.update(ctx, userId) {
            PersonalTaskLogic.enqueueToggle(it, id, done, UUID.randomUUID().toString(), clock())
        }
        TaskSync.kick(ctx)
    }

    override fun discard(localId: String) {
        // Discarding a queued create and dismissing notices only change the local queue, so no
        // sync is kicked.
        TaskQueueFiles.update(ctx, userId) { PersonalTaskLogic.discardCreate(it, localId) }
    }

    override fun dismissNotices() {
        TaskQueueFiles.update(ctx, userId) { PersonalTaskLogic.dismissNotices(it) }
    }

    companion object {
        /** Null when signed out or when the snapshot has no user. */
        fun forCurrentUser(ctx: Context): SyncedTasks? {
            // A signed-out status returns null even if a stored snapshot still names a user.
            if (Store.status(ctx).signedOut) return null
            val uid = Store.load(ctx)?.userId ?: return null
            // The supplier reloads the store on every board call, so later syncs show up without a
            // new instance.
            return SyncedTasks(ctx.applicationContext, uid, { Store.load(ctx) })
        }
    }
}
