/*
 * Persists each user's personal-task queue as one file under noBackupFilesDir, named from a hash
 * of the user id so the raw id never appears on disk. read parses the file through
 * PersonalTaskLogic.fromJson, and update reads, transforms and conditionally writes back, all
 * under one lock so concurrent updates cannot interleave. The write and readText functions can be
 * swapped.
 */
package bd.risala.mrds

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Per-user persistence for the personal-task queue in `noBackupFilesDir`.
 * Reads and read-modify-write updates are serialized on a single lock.
 */
object TaskQueueFiles {
  private val LOCK = Any()

  /** Storage write. Default = encrypted write. */
  @Volatile var write: (File, String) -> Unit = { f, t -> Store.writeEncrypted(f, t) }

  /** Storage read. Default = encrypted read. */
  @Volatile var readText: (File) -> String? = { Store.readEncrypted(it) }

  /** File named after the first 24 hex chars of the SHA-256 of the user id. */
  fun file(ctx: Context, userId: String): File {
    // The SHA-256 hex string is 64 characters and take(24) keeps the first 24, so every file is
    // named task-queue- plus 24 hex characters plus .bin.
    val key =
      MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(24)
    return File(ctx.applicationContext.noBackupFilesDir, "task-queue-$key.bin")
  }

  fun read(ctx: Context, userId: String): TaskQueue =
    synchronized(LOCK) { PersonalTaskLogic.fromJson(readText(file(ctx, userId))) }

  /**
   * The nested read takes LOCK again, which works because JVM monitors are reentrant; f runs while
   * the lock is held, so other reads and updates wait for it.
   */
  fun update(ctx: Context, userId: String, f: (TaskQueue) -> TaskQueue): TaskQueue =
    synchronized(LOCK) {
      val cur = read(ctx, userId)
      val next = f(cur)
      // Data-class equality compares the lists structurally, so a transform that returns an equal
      // queue causes no disk write.
      if (next != cur) write(file(ctx, userId), PersonalTaskLogic.toJson(next))
      next
    }
}
