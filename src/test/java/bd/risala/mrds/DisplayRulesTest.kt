package bd.risala.mrds

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayRulesTest {
    // 2027-03-10 09:30 in Dhaka.
    private val now = java.time.OffsetDateTime.parse("2027-03-10T09:30:00+06:00").toInstant().toEpochMilli()
    private val ok = Status(false, false, false)
    private val open = Privacy(false, false)

    private fun snap(today: String = "2027-03-10", syncedAt: Long = now, vararg widgets: Widget, awqat: Awqat? = null) =
        Snapshot("u", syncedAt, today, widgets.associateBy { it.id }, awqat, "ok", null)
    private fun w(id: String, state: String = "ok", metrics: List<Metric> = emptyList(), rows: List<RowItem> = emptyList()) =
        Widget(id, state, metrics, rows, null, "/")

    @Test fun formatsDigitsClockAndMetrics() {
        assertEquals("ক১২৩-৯", Fmt.bn("ক123-9"))
        assertEquals(listOf("১২:০০", "৯:৩০", "১:০৫", "১১:৫৯"), listOf(0, 570, 785, 1439).map { Fmt.time(it) })
        fun m(value: Double?, kind: String, text: String? = null) = Metric("k", "l", value, kind, text, null)
        assertEquals("—", Fmt.metric(m(null, "count"), false))
        assertEquals("লেখা", Fmt.metric(m(3.0, "count", "লেখা"), false))
        assertEquals("১৩", Fmt.metric(m(12.6, "count"), false))
        assertEquals(listOf("৯২%", "৯২.৫%"), listOf(92.0, 92.5).map { Fmt.metric(m(it, "percent"), true) })
        assertEquals("৳ ১২,৩৪৫", Fmt.metric(m(12345.0, "money"), false))
        assertEquals("৳ ••••", Fmt.metric(m(12345.0, "money", "১২ হাজার"), true))
    }

    @Test fun dhakaClockAndRoutineTimes() {
        val lateUtc = java.time.OffsetDateTime.parse("2027-03-10T18:30:00Z").toInstant().toEpochMilli()
        assertEquals("2027-03-11", AwqatTime.dhakaDate(lateUtc))
        assertEquals(30, AwqatTime.dhakaMinute(lateUtc))
        assertEquals(java.time.OffsetDateTime.parse("2027-03-11T00:00:00+06:00").toInstant().toEpochMilli(), AwqatTime.nextMidnightMs(now))
        // A night routine that runs past midnight keeps its listed order.
        val night = listOf(AwqatItem(1320, 1380, "এশা"), AwqatItem(1380, 60, "ঘুম"), AwqatItem(270, 300, "ফজর"))
        assertEquals(AwqatTime.NowNext(night[1], night[2]), AwqatTime.nowNext(night, 30))
        assertEquals(AwqatTime.NowNext(null, night[2]), AwqatTime.nowNext(night, 120))
        assertNull(AwqatTime.nowNext(night, 310))
        // Next change: the next start or end, or the minute after a jamaat.
        val at = { minute: Int -> now + (minute - 570) * 60_000L }
        assertEquals(at(580), AwqatTime.nextChangeMs(listOf(AwqatItem(540, 600, "দরস")), mapOf("dhuhr" to 579), now + 1000))
        assertEquals(at(600), AwqatTime.nextChangeMs(listOf(AwqatItem(540, 600, "দরস")), null, now))
        assertEquals(at(540 + 1440), AwqatTime.nextChangeMs(listOf(AwqatItem(540, 570, "দরস")), null, now))
    }

    @Test fun panelStatesAndTheirOrder() {
        val att = w("attendance", metrics = listOf(Metric("rate", "হার", 90.0, "percent", null, null)))
        val signedOut = Render.view("attendance", snap(widgets = arrayOf(att)), Status(true, false, false), open, Size.LARGE, now)
        assertEquals("লগইন প্রয়োজন — ট্যাপ করে RISALA অ্যাপে লগইন করুন", signedOut.message)
        assertEquals("এই সংস্করণে তথ্য নেই — অ্যাপ হালনাগাদ করুন", Render.view("attendance", snap(), ok, open, Size.LARGE, now).message)
        val noPermission = Render.view("attendance", snap("2027-03-09", widgets = arrayOf(w("attendance", "no-permission"))), ok, open, Size.LARGE, now)
        assertEquals("এই তথ্য দেখার অনুমতি আপনার নেই", noPermission.message)
        val oldDay = Render.view("attendance", snap("2027-03-09", widgets = arrayOf(att)), ok, open, Size.LARGE, now)
        assertTrue(oldDay.stale && oldDay.lines.isEmpty())
        assertEquals("সর্বশেষ হালনাগাদ ৯:৩০", Render.view("attendance", snap(widgets = arrayOf(att)), ok, open, Size.LARGE, now).footer)
        assertEquals("সর্বশেষ হালনাগাদ ৯:৩০ · অফলাইন", Render.view("attendance", snap(widgets = arrayOf(att)), Status(false, true, true), open, Size.LARGE, now).footer)
        assertEquals("সর্বশেষ হালনাগাদ ৯/৩ ৯:৩০ · পুরোনো",
            Render.view("attendance", snap("", now - 86_400_000L, att), ok, open, Size.LARGE, now).footer)
    }

    @Test fun sizeAndPrivacyCapWhatAPanelShows() {
        val rows = List(8) { RowItem("r$it", "নাম $it", null, "$it", null, null) }
        val metrics = List(8) { Metric("m$it", "ম $it", it.toDouble(), "money", null, null) }
        val approvals = w("approvals", metrics = metrics, rows = rows)
        val kitchen = w("kitchen", metrics = metrics, rows = rows)
        for (size in Size.entries) {
            val v = Render.view("kitchen", snap(widgets = arrayOf(kitchen)), ok, open, size, now)
            assertEquals(size.metrics to size.rows, v.lines.size to v.rows.size)
        }
        val hidden = Privacy(hideAmounts = true, hideNames = true)
        assertTrue(Render.view("approvals", snap(widgets = arrayOf(approvals)), ok, hidden, Size.LARGE, now).rows.isEmpty())
        val kitchenHidden = Render.view("kitchen", snap(widgets = arrayOf(kitchen)), ok, hidden, Size.LARGE, now)
        assertEquals("নাম 1 · ১", kitchenHidden.rows[1])
        assertTrue(kitchenHidden.lines.all { it.second == "৳ ••••" })
    }

    @Test fun redrawsAtTheNextChangeButNeverWithinASecond() {
        assertEquals(now + 30 * 60_000L, Render.nextRedrawMs(null, now))
        assertEquals(now + 1000, Render.nextRedrawMs(snap(syncedAt = now - Render.STALE_MS), now))
        val routine = Awqat("2027-03-10", "REGULAR", emptyList(), listOf(AwqatItem(540, 580, "দরস")), null)
        assertEquals(now + 10 * 60_000L, Render.nextRedrawMs(snap(awqat = routine), now))
    }

    @Test fun payloadRejectsWhatIsNotAValidSnapshot() {
        fun json(v: Int = 1, user: String = "u", widgets: JSONArray = JSONArray()) =
            JSONObject().put("v", v).put("userId", user).put("syncedAt", 5).put("widgets", widgets).toString()
        assertNull(Payload.parse(json(v = 2)))
        assertNull(Payload.parse(json(user = " ")))
        assertNull(Payload.parse(json(user = "x".repeat(65))))
        assertNull(Payload.parse("{"))
        val parsed = Payload.parse(json(widgets = JSONArray()
            .put(JSONObject().put("id", "forged").put("state", "ok"))
            .put(JSONObject().put("id", "kitchen").put("state", "loading").put("link", "//evil")))
        )!!
        assertEquals(listOf("kitchen"), parsed.widgets.keys.toList())
        assertEquals("unavailable" to "/", parsed.widgets.getValue("kitchen").let { it.state to it.link })
        assertNull(Payload.parse(json(widgets = JSONArray().put(JSONObject().put("id", "kitchen").put("state", "ok").put("metrics", JSONArray().put(1))))))
    }

    @Test fun summaryKeepsItsOrderAndHidesAnOldDay() {
        val director = w("director", metrics = listOf(Metric("students", "ছাত্র", 250.0, "count", null, null), Metric("att", "হাজিরা", 88.0, "percent", null, "ok")))
        val attendance = w("attendance", "not-recorded")
        val approvals = w("approvals", metrics = listOf(Metric("count", "মোট", 0.0, "count", null, null)))
        val v = RisalaSummary.view(snap(widgets = arrayOf(director, attendance, approvals)), ok, open, Size.LARGE, now)
        assertEquals("বুধবার, ১০ মার্চ ২০২৭", v.date)
        assertEquals(listOf("students" to "২৫০", "attendance" to "এখনো নেওয়া হয়নি", "approvals" to "০"), v.items.map { it.key to it.value })
        assertEquals("ok", v.items[2].tone)
        assertTrue(RisalaSummary.view(snap("2027-03-09", widgets = arrayOf(director)), ok, open, Size.LARGE, now).items.isEmpty())
        assertEquals(2, RisalaSummary.view(snap(widgets = arrayOf(director, attendance, approvals)), ok, open, Size.SMALL, now).items.size)
    }
}
