/*
 * Tests Store's encrypted file helpers, and how a publish and a sign-out change the snapshot and
 * Status.
 */
package bd.risala.mrds

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Before fun setUp() { Fixture.setUp() }

    @Test fun encryptedFilesReadBackAndUnreadableOnesGiveNull() {
        val f = File(Fixture.ctx.noBackupFilesDir, "x.bin")
        // A file that does not exist reads as null.
        assertNull(Store.readEncrypted(f))
        Store.writeEncrypted(f, "গোপন তথ্য")
        assertFalse(String(f.readBytes()).contains("গোপন"))
        assertEquals("গোপন তথ্য", Store.readEncrypted(f))
        // Changing the last byte makes the file unreadable, and readEncrypted gives null instead
        // of throwing.
        f.writeBytes(f.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertNull(Store.readEncrypted(f))
    }

    @Test fun aPublishClearsTheFailedAttemptAndSignOutKeepsNoSnapshot() {
        Store.markAttempt(Fixture.ctx, failed = true, offline = true)
        Fixture.signIn()
        // A publish clears the failed and offline flags set just before it.
        assertEquals(Status(false, false, false), Store.status(Fixture.ctx))
        Store.clear(Fixture.ctx, signedOut = true)
        assertNull(Store.load(Fixture.ctx))
        // clear with signedOut leaves no snapshot, and signedOut is the only flag set.
        assertEquals(Status(true, false, false), Store.status(Fixture.ctx))
    }
}
