/*
 * Runs RefreshWorker directly through TestListenableWorkerBuilder. The run happens on another
 * thread while Fixture pumps the main looper, because the worker's WebView work is posted there.
 * The tests check a headless page load and publish when online, and that the WebView is destroyed
 * when a run is cancelled. They also check the offline outcome and Status, and the path of queued
 * tasks through the "mrds-tasks-sync" unique work back into the board.
 */
package bd.risala.mrds

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @Before fun setUp() { Fixture.setUp() }

    /**
     * tasks sets TaskSync.KEY in the input data, marking a run that is made for task sync.
     */
    private fun runWorker(tasks: Boolean): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder.from(Fixture.ctx, RefreshWorker::class.java)
            .setInputData(workDataOf(TaskSync.KEY to tasks)).build()
        return Fixture.offMain { worker.startWork().get() }
    }

    @Test fun onlineRefreshLoadsThePortalHeadlesslyAndPublishes() {
        Fixture.network(online = true)
        Portal.user = "director-1"
        Portal.widgets.put(Fixture.widget("finance", metrics = listOf(Fixture.metric("cash", "নগদ", 1200.0, "money"))))
        assertEquals(ListenableWorker.Result.success(), runWorker(tasks = false))
        // Exactly one load, of the portal root.
        assertEquals(listOf(BuildConfig.ORIGIN + "/"), Portal.loads)
        val snap = Store.load(Fixture.ctx)!!
        assertEquals("director-1", snap.userId)
        assertEquals(1200.0, snap.widgets.getValue("finance").metrics[0].value)
    }

    @Test fun aRunStoppedWhileWaitingForThePageStillDestroysItsWebView() {
        Fixture.network(online = true)
        val run = TestListenableWorkerBuilder.from(Fixture.ctx, RefreshWorker::class.java).build().startWork()
        // The WebView is made and loads the page; the work is stopped before the page's script answers.
        val looper = shadowOf(Looper.getMainLooper())
        // Steps the looper one task at a time, up to 500 times, until Portal.views holds the
        // WebView, so the page's script is not run before the cancel.
        repeat(500) { if (Portal.views.isEmpty()) { looper.runOneTask(); Thread.sleep(10) } }
        run.cancel(true)
        // Even after the cancel, destroy must still be called on that single WebView.
        Fixture.pump { shadowOf(Portal.views.single()).wasDestroyCalled() }
    }

    @Test fun offlineRunMarksTheAttemptAndATaskRunRetries() {
        Fixture.network(online = false)
        // Offline, a task run returns retry and Status records offline and a failed attempt. A
        // plain refresh returns success and loads nothing.
        assertEquals(ListenableWorker.Result.retry(), runWorker(tasks = true))
        assertEquals(Status(signedOut = false, offline = true, lastAttemptFailed = true), Store.status(Fixture.ctx))
        assertEquals(ListenableWorker.Result.success(), runWorker(tasks = false))
        assertTrue(Portal.loads.isEmpty())
    }

    @Test fun aQueuedTaskIsSentByTheSyncWorkerAndComesBackAsAServerTask() {
        Fixture.network(online = true)
        Fixture.signIn("teacher-1")
        val store = PersonalTaskStore.current(Fixture.ctx)!!
        store.add("খাতা দেখা", null, null, null)
        assertTrue(store.board().tasks!!.single().pending)
        // A toggle of a task that the portal doesn't hold is refused there.
        store.setDone("00000000-0000-0000-0000-000000000000", true)

        val wm = WorkManager.getInstance(Fixture.ctx)
        // The create and the toggle leave two work entries under "mrds-tasks-sync".
        val work = wm.getWorkInfosForUniqueWork("mrds-tasks-sync").get()
        assertEquals(2, work.size)
        val driver = WorkManagerTestInitHelper.getTestDriver(Fixture.ctx)!!
        // The test WorkManager holds work until its constraints are reported met, and this
        // releases both entries.
        work.forEach { driver.setAllConstraintsMet(it.id) }
        Fixture.pump { wm.getWorkInfosForUniqueWork("mrds-tasks-sync").get().all { it.state == WorkInfo.State.SUCCEEDED } }

        // After sync the create is a server task whose id the portal holds, nothing is pending,
        // and the refused toggle remains as one notice.
        val board = store.board()
        val task = board.tasks!!.single()
        assertEquals("খাতা দেখা", task.title)
        assertFalse(task.pending)
        assertTrue(Portal.tasks.containsKey(task.id))
        assertEquals(0, board.pendingCount)
        assertEquals("কাজটি পাওয়া যায়নি", board.notices.single().message)
    }
}
