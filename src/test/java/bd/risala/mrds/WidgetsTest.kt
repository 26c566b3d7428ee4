/*
 * Places or draws each Glance widget against snapshots published by the stubs Portal and compares
 * the texts it shows. It covers the seven panel kinds, the sign-out and old-day warnings, the
 * prayer-times widget, the summary widget by size, the quick tasks widget and the redraw tick's
 * alarm. Placed widgets are read from the AppWidgetManager shadow after their receiver's update,
 * while the others are composed directly with Fixture.draw at a DpSize. showsAll ties a drawn
 * widget to Render.view, so these checks follow whatever Render chooses to show.
 */
package bd.risala.mrds

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.work.WorkManager
import bd.risala.mrds.Fixture.metric
import bd.risala.mrds.Fixture.row
import bd.risala.mrds.Fixture.texts
import bd.risala.mrds.Fixture.widget
import bd.risala.mrds.widget.*
import org.json.JSONArray
import org.json.JSONObject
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
class WidgetsTest {
    @Before fun setUp() { Fixture.setUp() }

    private val today get() = AwqatTime.dhakaDate(System.currentTimeMillis())
    /**
     * Now minus 24 hours, then dated in Dhaka time.
     */
    private val yesterday get() = AwqatTime.dhakaDate(System.currentTimeMillis() - 86_400_000L)

    @Test fun eachPanelKindDrawsItsSnapshotAndATapOpensItsPath() {
        // Each receiver, its widget id in the snapshot, and the path a tap on its title should
        // open. Director and alerts both open the root.
        val kinds = listOf(
            Triple(DirectorReceiver::class.java, "director", "/"), Triple(ApprovalsReceiver::class.java, "approvals", "/approvals"),
            Triple(AttendanceReceiver::class.java, "attendance", "/attendance"), Triple(FinanceReceiver::class.java, "finance", "/finance"),
            Triple(AlertsReceiver::class.java, "alerts", "/"), Triple(TasksReceiver::class.java, "tasks", "/tasks"),
            Triple(KitchenReceiver::class.java, "kitchen", "/kitchen"))
        // Six metrics and six rows per kind, so the MEDIUM and LARGE checks see whatever cut
        // Render.view makes.
        for ((_, id, _) in kinds) Portal.widgets.put(widget(id, metrics = (1..6).map { metric("m$it", "মোট-$id-$it", 7.0) },
            rows = (1..6).map { row("সারি-$id-$it", "12") }))
        val synced = Fixture.signIn().syncedAt
        val placed = kinds.map { (receiver, id, path) ->
            val placed = Fixture.place(receiver)
            val shown = texts(Fixture.view(placed))
            // The first text is the title and the last is the footer with the sync time in Dhaka
            // minutes. The value 7.0 shows as the Bengali digit seven.
            assertEquals(Render.TITLES[id], shown.first())
            assertTrue(shown.containsAll(listOf("মোট-$id-1", "৭")))
            assertEquals("সর্বশেষ হালনাগাদ " + Fmt.time(AwqatTime.dhakaMinute(synced)), shown.last())
            assertEquals(path, Fixture.tap(Fixture.view(placed)!!, Render.TITLES.getValue(id))!!.getStringExtra("path"))
            // Finds the Glance widget whose Kind names this receiver as its provider.
            val widget = WidgetPanel.Kind.entries.single { it.provider == receiver }.widget
            showsAll(widget, id, MEDIUM, Size.MEDIUM)
            showsAll(widget, id, LARGE, Size.LARGE)
            placed
        }
        // A placed widget keeps the background refresh and the redraw tick booked.
        assertEquals(1, WorkManager.getInstance(Fixture.ctx).getWorkInfosForUniqueWork("mrds-widgets").get().size)
        // Seven placed widgets still leave one unique refresh work and one booked alarm.
        assertEquals(1, shadowOf(Fixture.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // A new publish redraws every placed widget.
        for (i in 0 until Portal.widgets.length()) Portal.widgets.getJSONObject(i).getJSONArray("metrics").getJSONObject(0).put("value", 8.0)
        Fixture.portalPage()
        Fixture.pump { placed.all { "৮" in texts(Fixture.view(it)) } }
    }

    /** The widget drawn at [dp] shows every line and row that Render.view gives at [size], then the footer. */
    private fun showsAll(widget: GlanceAppWidget, id: String, dp: DpSize, size: Size) {
        val v = Render.view(id, Store.load(Fixture.ctx), Store.status(Fixture.ctx), Store.privacy(Fixture.ctx), size, System.currentTimeMillis())
        // The expected order is title, the optional message, each line's parts in turn, each row
        // with a bullet prefix, then the footer.
        assertEquals(listOf(v.title) + listOfNotNull(v.message) + v.lines.flatMap { it.toList() } + v.rows.map { "• $it" } + v.footer,
            texts(Fixture.draw(widget, dp)))
    }

    @Test fun signOutAndAnOldDayShowTheirWarnings() {
        Portal.widgets.put(widget("attendance", metrics = listOf(metric("rate", "হার", 90.0, "percent"))))
        Fixture.signIn()
        val placed = Fixture.place(AttendanceReceiver::class.java)
        Portal.user = null
        Fixture.portalPage()
        // After sign-out the placed widget shows the login prompt and no longer shows the old
        // value.
        Fixture.pump { "লগইন প্রয়োজন — ট্যাপ করে RISALA অ্যাপে লগইন করুন" in texts(Fixture.view(placed)) }
        assertFalse("৯০%" in texts(Fixture.view(placed)))

        // A snapshot saved with yesterday's date makes the drawn widget show the old-day warning.
        Fixture.saveSnapshot("teacher-1", yesterday)
        assertTrue("আগের দিনের তথ্য — অ্যাপ খুলে হালনাগাদ করুন" in texts(Fixture.draw(AttendanceWidget(), MEDIUM)))
    }

    @Test fun prayerTimesWidgetShowsTheDayNowNextAndTheNextJamaat() {
        val m = AwqatTime.dhakaMinute(System.currentTimeMillis())
        // Times are built around the current Dhaka minute, and floorMod keeps each one in 0..1439
        // near midnight. For example, minute 5 with −10 gives 1435.
        fun at(d: Int) = Math.floorMod(m + d, 1440)
        val items = listOf(JSONObject().put("start", at(-10)).put("end", at(20)).put("activity", "দরস"),
            JSONObject().put("start", at(20)).put("end", at(60)).put("activity", "খানা"),
            JSONObject().put("start", at(60)).put("end", at(80)).put("activity", "পাঠ"),
            JSONObject().put("start", at(80)).put("end", at(100)).put("activity", "খেলা"),
            JSONObject().put("start", at(100)).put("end", at(120)).put("activity", "ঘুম"))
        Portal.awqat = JSONObject().put("date", today).put("dayType", "FRIDAY").put("items", JSONArray(items))
            .put("jamaat", JSONObject().put("asr", at(30)).put("isha", at(90)))
        Fixture.signIn()
        val shown = texts(Fixture.draw(AwqatWidget(), MEDIUM))
        // The current item shows until its end and the next item shows its start. Asr at +30 is
        // the jamaat shown, not isha at +90. FRIDAY shows as the Friday name.
        assertTrue(shown.containsAll(listOf("জুমুআবার", "দরস · ${Fmt.time(at(20))} পর্যন্ত",
            "খানা · ${Fmt.time(at(20))}", "আসর ${Fmt.time(at(30))}")))
        showsAll(AwqatWidget(), "awqat", LARGE, Size.LARGE)

        // A routine dated yesterday inside today's snapshot shows the not-yet-arrived message. The
        // put also changes Portal.awqat itself.
        Fixture.saveSnapshot("teacher-1", today, awqat = Portal.awqat!!.put("date", yesterday))
        assertTrue("আজকের রুটিন এখনো আসেনি — অ্যাপ খুলুন" in texts(Fixture.draw(AwqatWidget(), MEDIUM)))
    }

    @Test fun summaryWidgetShowsTheDateKpisBySizeAndQuickLinks() {
        Portal.widgets.put(widget("director", metrics = listOf(metric("students", "ছাত্র", 250.0))))
            .put(widget("attendance", metrics = listOf(metric("rate", "হার", 91.0, "percent"))))
            .put(widget("approvals", metrics = listOf(metric("count", "মোট", 2.0))))
            .put(widget("alerts", metrics = listOf(metric("critical", "জরুরি", 1.0))))
            .put(widget("tasks", metrics = listOf(metric("open", "খোলা", 4.0))))
        Fixture.signIn()
        val kpis = listOf("সক্রিয় তালিবুল ইলম", "আজকের হাজিরা", "অনুমোদনের অপেক্ষায়", "জরুরি সতর্কতা", "আমার খোলা কাজ")
        // SMALL shows 2 of the KPIs, MEDIUM 4 and LARGE all 5, and every size shows the date.
        for ((size, count) in listOf(SMALL to 2, MEDIUM to 4, LARGE to 5)) {
            val shown = texts(Fixture.draw(RisalaSummaryWidget(), size))
            assertTrue(RisalaSummary.dateBn(System.currentTimeMillis()) in shown)
            assertEquals(count, kpis.count { it in shown })
        }
        val large = Fixture.draw(RisalaSummaryWidget(), LARGE)
        assertTrue(texts(large).containsAll(listOf("২৫০", "৯১%")))
        // Each quick link in RisalaSummary.LINKS opens its own path.
        for (link in RisalaSummary.LINKS) assertEquals(link.path, Fixture.tap(large, link.label)!!.getStringExtra("path"))
    }

    @Test fun tasksQuickWidgetTogglesATaskAndOpensTheSheetAndTheList() {
        Portal.widgets.put(widget("tasks", metrics = listOf(metric("open", "খোলা", 1.0))))
        Portal.addTask("বই কেনা", dueDate = today)
        Fixture.signIn()
        var view = Fixture.draw(TasksQuickWidget(), MEDIUM)
        // The task due today shows with an empty box and the today label.
        assertTrue(texts(view).containsAll(listOf("খোলা", "☐", "বই কেনা", "আজ")))
        assertEquals(QuickAddActivity::class.java.name, Fixture.tap(view, "＋")!!.component!!.className)
        assertEquals(PersonalTasksActivity::class.java.name, Fixture.tap(view, "সব দেখুন ›")!!.component!!.className)

        // Tapping the task row queues a done toggle off the main thread, so the test waits until
        // one action is pending.
        Fixture.clickable(view, "বই কেনা")!!.performClick()
        Fixture.pump { PersonalTaskStore.current(Fixture.ctx)!!.board().pendingCount == 1 }
        view = Fixture.draw(TasksQuickWidget(), MEDIUM)
        assertTrue(texts(view).containsAll(listOf("☑", "বই কেনা", "সিঙ্ক বাকি")))
    }

    @Test fun theTickRedrawsAndBooksOneAlarmAtTheNextRedraw() {
        Fixture.signIn()
        val am = Fixture.ctx.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(am)
        // Cancels the alarms booked by sign-in, so the single alarm below can only be the tick's.
        alarms.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }
        val now = System.currentTimeMillis()
        TickReceiver().onReceive(Fixture.ctx, Intent())
        // The booked time lies between now and the next redraw computed after the tick, and is not
        // earlier than the one computed at now.
        val booked = alarms.scheduledAlarms.single().triggerAtTime
        assertTrue(booked in now..Render.nextRedrawMs(Store.load(Fixture.ctx), System.currentTimeMillis()))
        assertTrue(booked >= Render.nextRedrawMs(Store.load(Fixture.ctx), now))
        // Scheduling again replaces the alarm rather than adding a second one.
        Tick.schedule(Fixture.ctx)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
