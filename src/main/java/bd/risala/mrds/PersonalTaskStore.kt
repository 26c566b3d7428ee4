/*
 * Supplies a PersonalTaskRepository for each Context through a replaceable provider, by default
 * SyncedTasks.forCurrentUser.
 */
package bd.risala.mrds

import android.content.Context

/**
 * Where callers get their [PersonalTaskRepository]. [provider] can be swapped;
 * by default it reads [SyncedTasks] for the current user.
 */
object PersonalTaskStore {
    /**
     * Volatile makes a swapped provider visible to other threads.
     */
    @Volatile
    var provider: (Context) -> PersonalTaskRepository? = { SyncedTasks.forCurrentUser(it) }

    /** The repository for [ctx]. */
    fun current(ctx: Context): PersonalTaskRepository? = provider(ctx)
}
