/*
 * Unit-tests PersonalTaskLogic's queue functions on TaskQueue values. They cover validating and
 * enqueueing creates and toggles, leasing pending actions to a sender, applying the server's
 * per-aid results, and merging server tasks with local actions for display. They also cover
 * ordering tasks, labelling due dates and the JSON forms used for storage and the wire. Each
 * function returns a queue, and assertSame marks the inputs that must give back the very same
 * instance untouched.
 */
package bd.risala.mrds

import bd.risala.mrds.PersonalTaskLogic as L
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalTaskLogicTest {
    /**
     * A well-formed UUID, used as a server task id. A toggle of an id not of this shape returns
     * the queue unchanged (see "not-an-id").
     */
    private val sid = "11111111-2222-3333-4444-555555555555"
    private fun server(vararg t: ServerTask) = t.toList()
    /**
     * Builds a ServerTask titled from its id. The trailing argument is 0 in every task built here.
     */
    private fun task(id: String, status: String = "OPEN", canReopen: Boolean = false, due: String? = null, minute: Int? = null) =
        ServerTask(id, "কাজ $id", due, minute, status, canReopen, 0)

    @Test fun validationAndEnqueueRules() {
        assertEquals("কাজের শিরোনাম লিখুন", L.validate("   ", null, null, null))
        assertEquals("সময় দিলে তারিখও দিন", L.validate("ক", null, null, 600))
        // 1440 is one past the last minute of a day (0..1439), so it is rejected even with a valid
        // date.
        assertEquals("সময় সঠিক নয়", L.validate("ক", null, "2027-01-01", 1440))
        assertEquals("তারিখ সঠিক নয়", L.validate("ক", null, "1/1/2027", null))
        // The title is trimmed and its inner runs of spaces collapse to one. A blank note is
        // stored as null, and aid and time pass through.
        val q = L.enqueueCreate(TaskQueue(), " ক  খ ", "  ", null, null, "a1", 5)
        assertEquals(TaskAction("a1", "create", null, "ক খ", null, null, null, 5), q.pending.single())
        // A queue already holding MAX_PENDING actions makes another create throw instead of
        // growing.
        val full = TaskQueue(pending = List(L.MAX_PENDING) { q.pending[0].copy(aid = "x$it") })
        assertTrue(runCatching { L.enqueueCreate(full, "ক", null, null, null, "a2", 5) }.isFailure)
    }

    @Test fun toggleRulesCancelRepeatAndResolve() {
        // A second identical done-toggle returns the same queue. An opposite toggle while the
        // first is still unleased cancels it, leaving nothing pending.
        val done = L.enqueueToggle(TaskQueue(), sid, true, "t1", 1)
        assertSame(done, L.enqueueToggle(done, sid, true, "t2", 2))
        assertTrue(L.enqueueToggle(done, sid, false, "t2", 2).pending.isEmpty())
        // Once the done action is leased (in flight), an opposite toggle can't cancel it, so a
        // reopen is queued after it.
        val leased = L.lease(done, 10).second
        assertEquals(listOf("done", "reopen"), L.enqueueToggle(leased, sid, false, "t2", 11).pending.map { it.type })
        assertSame(done, L.enqueueToggle(done, "not-an-id", false, "t3", 3))
        // A toggle of an applied create lands on its server id.
        val applied = TaskQueue(applied = listOf(TaskAction("c1", "create", null, "ক", null, null, null, 0, serverId = sid)))
        assertEquals(sid, L.enqueueToggle(applied, "local:c1", true, "t4", 4).pending.single().ref)
    }

    @Test fun leaseIsAllOrNothingUntilItExpires() {
        val q = L.enqueueCreate(L.enqueueCreate(TaskQueue(), "ক", null, null, null, "a", 0), "খ", null, null, null, "b", 0)
        // Leasing at 1000 gives back the actions as they were (attempts 0), and a queue in which
        // each action now counts one attempt.
        val (sent, leased) = L.lease(q, 1000)
        assertEquals(listOf(0, 0), sent.map { it.attempts })
        assertEquals(listOf(1, 1), leased.pending.map { it.attempts })
        // Inside the lease window nothing is handed out again. At exactly 1000 + LEASE_MS both
        // actions come back together, never one alone.
        assertTrue(L.lease(leased, 1000 + L.LEASE_MS - 1).first.isEmpty())
        assertEquals(2, L.lease(leased, 1000 + L.LEASE_MS).first.size)
        // A leased create can't be discarded, so the same queue returns. Before leasing,
        // discarding local:a leaves only b.
        assertSame(leased, L.discardCreate(leased, "local:a"))
        assertEquals(listOf("b"), L.discardCreate(q, "local:a").pending.map { it.aid })
    }

    @Test fun resultsApplyRetryAndFailByAid() {
        // Builds a create c, a done-toggle of c through its local id and a reopen of sid, then
        // leases all three at 100.
        var q = L.enqueueCreate(TaskQueue(), "ক", null, null, null, "c", 0)
        q = L.enqueueToggle(q, "local:c", true, "t", 0)
        q = L.enqueueToggle(q, sid, false, "r", 0)
        q = L.lease(q, 100).second
        // c is applied with a server id, t is retried, r fails with an empty message, and zz
        // matches no queued action and must be ignored.
        val json = """{"v":1,"results":[{"aid":"c","outcome":"applied","serverId":"$sid"},
            {"aid":"t","outcome":"retry"},{"aid":"r","outcome":"failed","message":""},{"aid":"zz","outcome":"applied"}]}"""
        val next = L.applyResults(q, json, 500)
        // Only the retried t stays pending. Its ref now points at c's serverId, and its lease is
        // reset to 0 so the next lease can send it.
        assertEquals(listOf("t"), next.pending.map { it.aid })
        assertEquals(sid, next.pending[0].ref)
        assertEquals(0L, next.pending[0].leaseUntil)
        assertEquals(Triple("c", sid, 500L), next.applied.single().let { Triple(it.aid, it.serverId, it.ackAt) })
        // The failed action becomes a notice stamped 500. The empty server message is replaced by
        // a default reason, and the action is named by its label.
        assertEquals(SyncNotice("r", "আবার খোলা", "সার্ভার গ্রহণ করেনি", 500), next.notices.single())
        // An unknown version or an unparseable body returns the same queue instance.
        assertSame(q, L.applyResults(q, """{"v":2,"results":[]}""", 500))
        assertSame(q, L.applyResults(q, "not json", 500))
        // A day (86,400,000 ms) after its ackAt, an applied record is dropped on the next apply.
        assertTrue(L.applyResults(next, "{\"v\":1,\"results\":[]}", 500 + 86_400_000L).applied.isEmpty())
    }

    @Test fun mergeOverlaysAppliedAfterTheSnapshotAndPendingActions() {
        val other = "aaaaaaaa-2222-3333-4444-555555555555"
        val q = TaskQueue(
            pending = listOf(TaskAction("p", "create", null, "নতুন", null, null, null, 0),
                TaskAction("d", "done", other, null, null, null, null, 0)),
            applied = listOf(TaskAction("old", "create", null, "পুরোনো", null, null, null, 0, ackAt = 50, serverId = "bbbbbbbb-2222-3333-4444-555555555555"),
                TaskAction("new", "create", null, "সদ্য", null, null, null, 0, ackAt = 150, serverId = sid)))
        // The snapshot time is 100. Applied "old" (ack 50) is taken as already in the server list
        // and not shown, while "new" (ack 150) is appended. The pending create comes last as
        // local:p, and the pending done overlays the first server task as done and pending.
        val merged = L.merge(server(task(other), task("cccccccc-2222-3333-4444-555555555555", "DONE")), q, 100)
        assertEquals(listOf("কাজ $other", "কাজ cccccccc-2222-3333-4444-555555555555", "সদ্য", "নতুন"), merged.map { it.title })
        assertEquals(MyTask(other, "কাজ $other", null, null, done = true, canToggle = true, pending = true), merged[0])
        // The server task is DONE and can't be reopened, so it can't be toggled.
        assertEquals(false, merged[1].canToggle)
        assertEquals(MyTask("local:p", "নতুন", null, null, false, true, true), merged[3])
        // With no server list only the overlays show, still in the order applied-after-snapshot,
        // then pending.
        assertEquals(listOf("সদ্য", "নতুন"), L.merge(null, q, 100).map { it.title })
        assertEquals(listOf("সদ্য"), L.pruneApplied(q, 100).applied.map { it.title })
    }

    /**
     * ordered puts overdue first, then today's timed before untimed, then later dates, then
     * undated, and done tasks last whatever their date.
     */
    @Test fun orderAndDueLabels() {
        val today = "2027-03-10"
        fun t(id: String, due: String?, minute: Int? = null, done: Boolean = false) = MyTask(id, id, due, minute, done, true, false)
        val tasks = listOf(t("done", "2027-03-01", done = true), t("undated", null), t("later", "2027-03-12"),
            t("today-late", today), t("today-9", today, 540), t("overdue", "2027-03-09"))
        assertEquals(listOf("overdue", "today-9", "today-late", "later", "undated", "done"), L.ordered(tasks, today).map { it.id })
        // For today 10 March: the 9th gets the late label, today at minute 540 shows 9:00 in
        // Bengali digits, the 11th gets the tomorrow word, and the 12th shows day/month. No date
        // gives null, and a done task keeps its day/month rather than the late label.
        assertEquals(listOf("দেরি", "আজ ৯:০০", "কাল", "১২/৩", null, "১/৩"),
            listOf(t("a", "2027-03-09"), t("b", today, 540), t("c", "2027-03-11"), t("d", "2027-03-12"), t("e", null),
                t("f", "2027-03-01", done = true)).map { L.dueLabel(it, today) })
    }

    @Test fun storageJsonRoundTripsAndRejectsOtherVersions() {
        val q = TaskQueue(
            pending = listOf(TaskAction("a", "create", null, "ক", "নোট", "2027-01-01", 30, 9, attempts = 2, leaseUntil = 99)),
            applied = listOf(TaskAction("b", "done", sid, null, null, null, null, 8, ackAt = 7, serverId = sid)),
            notices = listOf(SyncNotice("c", "খ", "কারণ", 6)))
        // toJson writes version 2. The same text relabelled version 1 reads back as an empty
        // queue, and so does null.
        assertEquals(q, L.fromJson(L.toJson(q)))
        assertEquals(TaskQueue(), L.fromJson(L.toJson(q).replace("\"v\":2", "\"v\":1")))
        assertEquals(TaskQueue(), L.fromJson(null))
        // The wire form leaves out leaseUntil, keeps attempts, and writes a missing ref as JSON
        // null.
        val wire = org.json.JSONObject(L.wire(q.pending)).getJSONArray("actions").getJSONObject(0)
        assertTrue(!wire.has("leaseUntil") && wire.getInt("attempts") == 2 && wire.isNull("ref"))
        assertNull(L.parseServer(null))
        // parseServer trims titles and keeps only entries with a UUID id and a known status. "bad"
        // and LOST are dropped, and a missing canReopen is not needed for the entries that fail.
        val parsed = L.parseServer(org.json.JSONArray("""[{"id":"$sid","title":" ক ","status":"DONE","canReopen":true},
            {"id":"bad","title":"খ","status":"OPEN"},{"id":"$sid","title":"গ","status":"LOST"}]"""))!!
        assertEquals(listOf(ServerTask(sid, "ক", null, null, "DONE", true, 0)), parsed)
    }
}
