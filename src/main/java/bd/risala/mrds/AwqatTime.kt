/*
 * Clock arithmetic for Asia/Dhaka (UTC+6, no daylight saving): the Dhaka date and minute of an
 * instant, the next midnight, the routine item running now and the next one, and the next moment
 * the prayer-times widget changes.
 */
package bd.risala.mrds

import java.time.Instant
import java.time.ZoneOffset

object AwqatTime {
    private val DHAKA = ZoneOffset.ofHours(6)
    private const val DAY_MIN = 1440
    private const val MINUTE_MS = 60_000L

    /** The item running at a minute and the one after it. */
    data class NowNext(val current: AwqatItem?, val next: AwqatItem?)

    /** ISO date (yyyy-MM-dd) in Dhaka. */
    fun dhakaDate(ms: Long): String = Instant.ofEpochMilli(ms).atOffset(DHAKA).toLocalDate().toString()

    /** Minutes after Dhaka midnight, 0..1439. */
    fun dhakaMinute(ms: Long): Int = Instant.ofEpochMilli(ms).atOffset(DHAKA).let { it.hour * 60 + it.minute }

    /** The first Dhaka midnight after [ms]. */
    fun nextMidnightMs(ms: Long): Long =
        Instant.ofEpochMilli(ms).atOffset(DHAKA).toLocalDate().plusDays(1)
            .atStartOfDay().toInstant(DHAKA).toEpochMilli()

    /**
     * Minutes are measured from the first item's start, so a schedule that runs past midnight keeps
     * its listed order. The next item follows the current one in that order; with none running, it
     * is the first that starts later. Null when neither exists.
     */
    fun nowNext(items: List<AwqatItem>, minute: Int): NowNext? {
        val origin = items.firstOrNull()?.start ?: return null
        fun off(m: Int) = ((m - origin) % DAY_MIN + DAY_MIN) % DAY_MIN
        val at = off(minute)
        val i = items.indexOfFirst { at >= off(it.start) && at < off(it.start) + (off(it.end) - off(it.start) + DAY_MIN) % DAY_MIN }
        val current = items.getOrNull(i)
        val next = if (current != null) items.getOrNull(i + 1) else items.firstOrNull { off(it.start) > at }
        return if (current == null && next == null) null else NowNext(current, next)
    }

    /** The next moment after [ms] at which an item starts or ends, or a jamaat time has passed. */
    fun nextChangeMs(items: List<AwqatItem>, jamaat: Map<String, Int?>?, ms: Long): Long {
        val m = dhakaMinute(ms)
        val minuteStart = ms - Math.floorMod(ms, MINUTE_MS)
        val points = items.flatMap { listOf(it.start, it.end) } + jamaat.orEmpty().values.filterNotNull().map { it + 1 }
        return points.minOfOrNull {
            val ahead = Math.floorMod(it - m, DAY_MIN)
            minuteStart + (if (ahead == 0) DAY_MIN else ahead) * MINUTE_MS
        } ?: nextMidnightMs(ms)
    }
}
