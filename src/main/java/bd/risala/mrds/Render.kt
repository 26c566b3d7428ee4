/*
 * Turns a cached snapshot plus sign-in, connectivity, privacy and size settings into the text a
 * home-screen widget shows, and works out when that text must next be redrawn. view checks for
 * sign-out and a missing snapshot first, then builds a footer from the sync time. The awqat widget
 * goes to awqatView, and every other widget goes through its state, a day-boundary check and
 * privacy filtering. Day comparisons in both view and nextRedrawMs go through AwqatTime.dhakaDate,
 * so the snapshot's today and the awqat date are judged against the same current date.
 */
package bd.risala.mrds

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.max
import kotlin.math.min

/**
 * The whole display: snapshot + every runtime state -> target-language lines.
 */
object Render {
    /** Widget freshness window (2h). */
    const val STALE_MS = 2 * 60 * 60_000L

    /**
     * The keys are the widget ids view expects; an unknown id falls back to the title RISALA and
     * the route "/".
     */
    val TITLES = mapOf(
        "director" to "প্রতিষ্ঠানের সারসংক্ষেপ", "approvals" to "অনুমোদনের অপেক্ষায়",
        "attendance" to "আজকের হাজিরা", "finance" to "হিসাব ও অর্থ",
        "alerts" to "জরুরি সতর্কতা", "tasks" to "আমার কাজ",
        "kitchen" to "রান্নাঘর ও ভান্ডার", "awqat" to "নিযামুল আওকাত"
    )
    /** Route each widget opens when tapped. */
    private val LINKS = mapOf(
        "director" to "/", "approvals" to "/approvals", "attendance" to "/attendance",
        "finance" to "/finance", "alerts" to "/", "tasks" to "/tasks",
        "kitchen" to "/kitchen", "awqat" to "/awqat"
    )
    /** Widget kinds whose rows carry a person's name -> hidden in private mode. */
    private val NAMED_ROWS = setOf("approvals", "tasks")
    /**
     * Maps an awqat dayType code to its label; a code missing here is shown as it stands.
     */
    private val DAY_TYPES = mapOf("REGULAR" to "সাধারণ দিন", "FRIDAY" to "জুমুআবার", "HOLIDAY" to "ছুটির দিন")
    /**
     * This order breaks ties in the next-jamaat search: minByOrNull keeps the first minimum, so an
     * earlier prayer here wins an equal distance.
     */
    private val PRAYERS = listOf(
        "fajr" to "ফজর", "dhuhr" to "যোহর", "asr" to "আসর",
        "maghrib" to "মাগরিব", "isha" to "এশা"
    )

    /**
     * Sign-out is checked before the snapshot, so a signed-out user never sees cached data,
     * whatever the id.
     */
    fun view(id: String, snap: Snapshot?, status: Status, privacy: Privacy, size: Size, nowMs: Long): WidgetView {
        val title = TITLES[id] ?: "RISALA"
        val link = LINKS[id] ?: "/"

        // 1) Signed out.
        if (status.signedOut) return WidgetView(
            title, "লগইন প্রয়োজন — ট্যাপ করে RISALA অ্যাপে লগইন করুন",
            "warn", emptyList(), emptyList(), "সেশন শেষ", false, "/"
        )
        // 2) Nothing fetched yet (fresh install / offline before first sync).
        if (snap == null) return WidgetView(
            title, "RISALA অ্যাপ খুলে লগইন করুন — তারপর তথ্য আসবে", "info", emptyList(), emptyList(), "এখনো তথ্য নেই", false, "/"
        )

        // Shifts the sync time by a fixed +6 hours, so the device's own zone never changes the
        // footer time.
        val dhaka = Instant.ofEpochMilli(snap.syncedAt).atOffset(ZoneOffset.ofHours(6))
        val sameDay = AwqatTime.dhakaDate(snap.syncedAt) == AwqatTime.dhakaDate(nowMs)
        val crossDay = snap.today.isNotEmpty() && snap.today != AwqatTime.dhakaDate(nowMs)
        // An empty today never counts as crossDay, so only age or a failed attempt can mark such a
        // snapshot stale.
        val pillStale = nowMs - snap.syncedAt > STALE_MS || status.lastAttemptFailed || crossDay
        // If synced at 09:05 today, only the time is shown; if synced yesterday, "day/month" in
        // Bengali digits comes before the time.
        val when_ = if (sameDay) Fmt.time(dhaka.hour * 60 + dhaka.minute)
        else Fmt.bn("${dhaka.dayOfMonth}/${dhaka.monthValue}") + " " + Fmt.time(dhaka.hour * 60 + dhaka.minute)
        val footer = buildString {
            append("সর্বশেষ হালনাগাদ ").append(when_)
            // Only one suffix is added: offline outranks a failed attempt, which outranks plain
            // staleness.
            when {
                status.offline -> append(" · অফলাইন")
                status.lastAttemptFailed -> append(" · হালনাগাদ ব্যর্থ")
                pillStale -> append(" · পুরোনো")
            }
        }

        // The awqat widget never reads snap.widgets; awqatView checks its own date instead of
        // crossDay.
        if (id == "awqat") return awqatView(title, link, snap, size, nowMs, footer, pillStale)

        // A missing entry means the snapshot holds nothing for this id.
        val w = snap.widgets[id]
            ?: return WidgetView(title, "এই সংস্করণে তথ্য নেই — অ্যাপ হালনাগাদ করুন", "info", emptyList(), emptyList(), footer, pillStale, link)

        // 3) Non-data states.
        val state = when (w.state) {
            "not-recorded" -> "আজ এখনো লেখা হয়নি" to "warn"
            "no-permission" -> "এই তথ্য দেখার অনুমতি আপনার নেই" to "info"
            "unavailable" -> "এই অংশ এখনো চালু নয়" to "info"
            "empty" -> "কিছু নেই" to "ok"
            else -> null
        }
        // 4) Day-boundary: an old day must never render as fresh data.
        //    no-permission/unavailable are placeholders, not data, so they are not
        //    gated on `today`; keep `pillStale` only for the footer, like not-recorded does.
        if (w.state == "no-permission" || w.state == "unavailable") return WidgetView(title, state!!.first, state.second, emptyList(), emptyList(), footer, pillStale, link)
        // This check runs after the placeholder states, so not-recorded and empty yesterday data
        // also lose their rows and force the stale pill.
        if (crossDay) return WidgetView(
            title, "আগের দিনের তথ্য — অ্যাপ খুলে হালনাগাদ করুন", "warn", emptyList(), emptyList(), footer, true, link
        )

        // size caps how many metrics are kept; Fmt.metric gets hideAmounts for each one.
        var metrics = w.metrics.take(size.metrics).map { it.label to Fmt.metric(it, privacy.hideAmounts) }
        // Private mode: drop name-carrying rows entirely, values included.
        var rows = if (privacy.hideNames && id in NAMED_ROWS) emptyList() else
            w.rows.take(size.rows).map { r ->
                val value = r.value?.let { v -> if (v.all { it.isDigit() || it == '.' }) Fmt.bn(v) else v }
                // A null value leaves only the label; otherwise the result reads "label · value".
                listOfNotNull(r.label, value).joinToString(" · ")
            }
        // For not-recorded and empty, the state message is shown alongside whatever metrics and
        // rows exist; data states pass a null message and tone.
        return WidgetView(title, state?.first, state?.second, metrics, rows, footer, pillStale, link)
    }

    /**
     * Item rows appear only at large size: up to eight items, sorted by minutes after the first
     * item's start, so a schedule that wraps past midnight keeps its listed order.
     */
    private fun awqatView(title: String, link: String, snap: Snapshot, size: Size, nowMs: Long, footer: String, pillStale: Boolean): WidgetView {
        val a = snap.awqat
            ?: return WidgetView(
                title, if (snap.awqatState == "unavailable") "এই অংশ এখনো চালু নয়" else "তথ্য আনা যায়নি", "info", emptyList(), emptyList(), footer, pillStale, link
            )
        // A routine for another day forces the stale pill and shows no metrics.
        if (a.date != AwqatTime.dhakaDate(nowMs)) return WidgetView(title, "আজকের রুটিন এখনো আসেনি — অ্যাপ খুলুন", "warn", emptyList(), emptyList(), footer, true, link)

        val m = AwqatTime.dhakaMinute(nowMs)
        val metrics = mutableListOf<Pair<String, String>>()
        metrics.add("আজ" to ((DAY_TYPES[a.dayType] ?: a.dayType) + a.exceptions.joinToString("") { " · " + it.second }))
        // nowNext is only called with a non-empty item list.
        val ns = if (a.items.isEmpty()) null else AwqatTime.nowNext(a.items, m)
        if (ns == null) {
            metrics.add("রুটিন" to "আজকের জন্য সক্রিয় রুটিন নেই")
        } else {
            // The current item shows when it ends; the next item shows when it starts.
            metrics.add("এখন ${Fmt.time(m)}" to (ns.current?.let { "${it.activity} · ${Fmt.time(it.end)} পর্যন্ত" } ?: "নির্ধারিত কাজ নেই"))
            if (size != Size.SMALL) metrics.add("পরবর্তী" to (ns.next?.let { "${it.activity} · ${Fmt.time(it.start)}" } ?: "—"))
        }
        // Only the earliest upcoming jamaat (ties -> earlier listed).
        if (size != Size.SMALL && a.jamaat != null) {
            // For minutes in 0..1439 this gives minutes ahead with wrap: at m=1430, fajr at 300
            // gives (300−1430+1440)%1440=310, and a jamaat at exactly m gives 0.
            PRAYERS.mapNotNull { (k, l) -> a.jamaat[k]?.let { Triple(l, it, (it - m + 1440) % 1440) } }
                .minByOrNull { it.third }?.let { (l, mn, _) ->
                    metrics.add("পরবর্তী জামাত" to "$l ${Fmt.time(mn)}")
                }
        }
        // Today's schedule list: large size only.
        val itemRows = if (size == Size.LARGE) a.items
            .sortedBy { (it.start - (a.items.firstOrNull()?.start ?: 0) + 1440) % 1440 }
            .take(8).map { "${Fmt.time(it.start)} ${it.activity}" }
        else emptyList()
        return WidgetView(title, null, null, metrics, itemRows, footer, pillStale, link)
    }

    /**
     * Ms until the NEXT moment anything on-screen can change (midnight rollover,
     * a widget crossing the fresh->stale amber line, the 30-min absolute-age
     * refresh, or the awqat NOW/NEXT hand).
     */
    fun nextRedrawMs(snap: Snapshot?, nowMs: Long): Long {
        // Without a snapshot, a redraw still happens at midnight or within 30 minutes, whichever
        // comes first.
        var d = minOf(
            AwqatTime.nextMidnightMs(nowMs),
            nowMs + 30 * 60_000L
        )
        if (snap != null) {
            // One ms past the window is the first moment the age exceeds STALE_MS and the pill
            // turns stale.
            val boundary = snap.syncedAt + STALE_MS + 1
            if (boundary > nowMs) d = min(d, boundary)
            // Only today's awqat adds change points; an old routine already shows a fixed warning.
            snap.awqat?.takeIf { it.date == AwqatTime.dhakaDate(nowMs) }?.let {
                d = min(d, AwqatTime.nextChangeMs(it.items, it.jamaat, nowMs))
            }
        }
        // The result is always at least one second ahead.
        return max(d, nowMs + 1000) // floor breaks a same-timestamp loop
    }
}
