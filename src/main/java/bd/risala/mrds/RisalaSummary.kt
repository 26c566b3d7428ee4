/*
 * Builds the director-level summary for a home widget: a Bengali date heading, metric items taken
 * from a Snapshot, and a message and tone when no items can be shown. view works out the date
 * first. It then returns early if the user is signed out, if there is no snapshot, or if the
 * snapshot belongs to a different Dhaka day. Otherwise it collects items in a fixed order and cuts
 * the list by size. The footer and stale flag always come from Render.view for the "director"
 * widget at SMALL size.
 */
package bd.risala.mrds

import java.time.LocalDate

object RisalaSummary {
    private val WEEKDAY = listOf("সোমবার","মঙ্গলবার","বুধবার","বৃহস্পতিবার","শুক্রবার","শনিবার","রবিবার")
    private val MONTH = listOf("জানুয়ারি","ফেব্রুয়ারি","মার্চ","এপ্রিল","মে","জুন","জুলাই","আগস্ট","সেপ্টেম্বর","অক্টোবর","নভেম্বর","ডিসেম্বর")

    // স্থির কুইকলিংক তালিকা — গন্তব্য কখনো কাঁচা ইনপুট থেকে আসে না
    val LINKS = listOf(
        QuickLink("attendance","হাজিরা","/attendance","attendance"),
        QuickLink("fees","অযীফা","/fees","fees"),
        QuickLink("accounts","হিসাব","/accounts","accounts"),
        QuickLink("admissions","ভর্তি","/admissions","admissions"),
        QuickLink("intizam","ইন্তিজাম","/intizam","intizam"),
        QuickLink("activities","কার্যক্রম","/activities","activities"),
        QuickLink("notices","নোটিশ","/notices","notices"),
        QuickLink("tasks","আমার কাজ","/tasks","tasks"),
    )

    /**
     * SMALL and MEDIUM get the first four links (attendance, fees, accounts, admissions), and
     * LARGE gets all eight.
     */
    fun links(size: Size): List<QuickLink> = when (size) {
        Size.SMALL, Size.MEDIUM -> LINKS.take(4)
        Size.LARGE -> LINKS
    }

    /** ঢাকার বর্তমান তারিখ বাংলায়। */
    fun dateBn(nowMs: Long): String {
        // LocalDate.parse expects an ISO yyyy-MM-dd string from dhakaDate and throws if it gets
        // anything else.
        val d = LocalDate.parse(AwqatTime.dhakaDate(nowMs))
        // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes WEEKDAY,
        // which starts on Monday.
        val wd = WEEKDAY[d.dayOfWeek.value - 1]
        val day = Fmt.bn(d.dayOfMonth.toString())
        val mo = MONTH[d.monthValue - 1]
        val yr = Fmt.bn(d.year.toString())
        return "$wd, $day $mo $yr"
    }

    /**
     * Returns null unless the widget exists and its state is ok, empty or not-recorded, so widgets
     * in any other state add no item.
     */
    private fun metric(snap: Snapshot, widget: String, key: String): Metric? {
        val w = snap.widgets[widget]?.takeIf { it.state == "ok" || it.state == "empty" || it.state == "not-recorded" }
        return w?.metrics?.firstOrNull { it.key == key }
    }

    /** পরিচালক-লেভেল সারাংশ; সূত্রের তারিখ আজকের দিন না হলে কোনো আইটেম দেখায় না। */
    fun view(snap: Snapshot?, status: Status, privacy: Privacy, size: Size, nowMs: Long): SummaryView {
        val date = dateBn(nowMs)
        if (status.signedOut) {
            return SummaryView(date, emptyList(), "লগইন প্রয়োজন — ট্যাপ করে RISALA অ্যাপে লগইন করুন", "warn", "সেশন শেষ", true)
        }
        if (snap == null) {
            return SummaryView(date, emptyList(), "RISALA অ্যাপ খুলে লগইন করুন — তারপর তথ্য আসবে", "info", "এখনো তথ্য নেই", true)
        }
        val widgetView = Render.view("director", snap, status, privacy, Size.SMALL, nowMs)
        // সূত্রের তারিখ আজকের ঢাকার তারিখ না হলে পুরোনো দিনের তথ্য দেখানো হয় না
        val staleDay = snap.today.isNotEmpty() && snap.today != AwqatTime.dhakaDate(nowMs)
        if (staleDay) {
            return SummaryView(date, emptyList(), "আগের দিনের তথ্য — অ্যাপ খুলে হালনাগাদ করুন", "warn", widgetView.footer, true)
        }
        val items = mutableListOf<SummaryItem>()
        metric(snap, "director", "students")?.let {
            items += SummaryItem("students", "সক্রিয় তালিবুল ইলম", Fmt.metric(it, privacy.hideAmounts), null, "/students")
        }
        // The director att metric is tried before the attendance rate. Even so, a not-recorded
        // attendance widget replaces either value with a warning.
        val att = metric(snap, "director", "att") ?: metric(snap, "attendance", "rate")
        val attW = snap.widgets["attendance"]
        if (attW?.state == "not-recorded") {
            items += SummaryItem("attendance", "আজকের হাজিরা", "এখনো নেওয়া হয়নি", "warn", "/attendance")
        } else if (att != null) {
            items += SummaryItem("attendance", "আজকের হাজিরা", Fmt.metric(att, privacy.hideAmounts), att.tone, "/attendance")
        }
        // Counts pass false so privacy never hides them. A null value counts as 0, which gives the
        // tone ok, and any count above 0 gives warn.
        metric(snap, "approvals", "count")?.let {
            items += SummaryItem("approvals", "অনুমোদনের অপেক্ষায়", Fmt.metric(it, false),
                if ((it.value ?: 0.0) > 0) "warn" else "ok", "/approvals")
        }
        metric(snap, "alerts", "critical")?.let {
            items += SummaryItem("alerts", "জরুরি সতর্কতা", Fmt.metric(it, false),
                if ((it.value ?: 0.0) > 0) "bad" else "ok", "/")
        }
        metric(snap, "tasks", "open")?.let {
            items += SummaryItem("tasks", "আমার খোলা কাজ", Fmt.metric(it, false), null, "/tasks")
        }
        // Items keep their insertion order. For example, five items on MEDIUM show the first four,
        // which drops tasks.
        val cap = when (size) { Size.SMALL -> 2; Size.MEDIUM -> 4; Size.LARGE -> 6 }
        val shown = items.take(cap)
        // The message and tone are set only when no items are left after the cut.
        return SummaryView(date, shown,
            if (shown.isEmpty()) "আপনার ভূমিকায় দেখানোর মতো সারসংক্ষেপ নেই" else null,
            if (shown.isEmpty()) "info" else null, widgetView.footer, widgetView.stale)
    }
}
