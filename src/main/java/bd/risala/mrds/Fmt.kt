/*
 * Display text in Bengali: digits, clock times and a metric's value. Numbers are laid out in the
 * root locale first, so the device's language never changes them before Bengali digits go in.
 */
package bd.risala.mrds

import java.util.Locale
import kotlin.math.roundToLong

object Fmt {
    private const val DIGITS = "০১২৩৪৫৬৭৮৯"

    /** ASCII digits become Bengali digits; every other character stays. */
    fun bn(s: String): String = buildString {
        for (c in s) append(if (c in '0'..'9') DIGITS[c - '0'] else c)
    }

    /** A minute of the day on a 12-hour clock, e.g. 570 → ৯:৩০ and 780 → ১:০০. */
    fun time(minuteOfDay: Int): String {
        val h = (minuteOfDay / 60) % 12
        return bn("${if (h == 0) 12 else h}:${"%02d".format(Locale.ROOT, minuteOfDay % 60)}")
    }

    /**
     * A money amount is masked in private mode; otherwise the metric's own text wins, then its value
     * by kind: percentages with %, money with ৳, counts as whole numbers.
     */
    fun metric(m: Metric, hideAmounts: Boolean): String {
        if (hideAmounts && m.kind == "money") return "৳ ••••"
        m.text?.let { return it }
        val v = m.value ?: return "—"
        return when (m.kind) {
            "percent" -> bn(if (v % 1.0 == 0.0) "${v.toLong()}" else "%.1f".format(Locale.ROOT, v)) + "%"
            "money" -> "৳ " + bn("%,d".format(Locale.ROOT, v.roundToLong()))
            else -> bn(v.roundToLong().toString())
        }
    }
}
