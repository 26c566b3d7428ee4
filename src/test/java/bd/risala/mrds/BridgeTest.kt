package bd.risala.mrds

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Before fun setUp() { Fixture.setUp() }

    @Test fun anUntrustedPageChangesNothing() {
        Fixture.signIn("teacher-1")
        PersonalTaskStore.current(Fixture.ctx)!!.add("হিসাব মেলানো", null, null, null)
        val page = WidgetBridge(Fixture.ctx, AtomicReference(BuildConfig.ORIGIN + ".evil.example/"))
        page.publish(JSONObject().put("v", 1).put("userId", "intruder").put("syncedAt", 1).put("widgets", org.json.JSONArray()).toString())
        assertEquals(WidgetBridge.EMPTY_QUEUE, page.taskQueue("teacher-1"))
        page.clear("signed-out")
        assertEquals("teacher-1", Store.load(Fixture.ctx)!!.userId)
        assertEquals(1, TaskQueueFiles.read(Fixture.ctx, "teacher-1").pending.size)
    }

    @Test fun anotherUsersSnapshotReplacesTheOldAndSignOutClearsIt() {
        Fixture.signIn("teacher-1")
        assertEquals("accountant-2", Fixture.signIn("accountant-2").userId)
        assertEquals(Status(signedOut = false, offline = false, lastAttemptFailed = false), Store.status(Fixture.ctx))

        Portal.user = null
        Fixture.portalPage()
        assertNull(Store.load(Fixture.ctx))
        assertTrue(Store.status(Fixture.ctx).signedOut)
        assertNull(PersonalTaskStore.current(Fixture.ctx))
    }

    @Test fun theQueueIsLeasedOnceAndResultsApplyToIt() {
        Fixture.signIn("teacher-1")
        PersonalTaskStore.current(Fixture.ctx)!!.add("খাতা", null, null, null)
        val page = WidgetBridge(Fixture.ctx, AtomicReference(BuildConfig.ORIGIN + "/tasks"))
        val sent = JSONObject(page.taskQueue("teacher-1")).getJSONArray("actions")
        assertEquals("create", sent.getJSONObject(0).getString("type"))
        assertEquals(WidgetBridge.EMPTY_QUEUE, page.taskQueue("teacher-1"))
        val aid = sent.getJSONObject(0).getString("aid")
        page.taskResults("teacher-1", """{"v":1,"results":[{"aid":"$aid","outcome":"retry"}]}""")
        assertEquals(1, JSONObject(page.taskQueue("teacher-1")).getJSONArray("actions").length())
    }
}
