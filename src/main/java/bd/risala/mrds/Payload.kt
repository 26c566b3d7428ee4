/*
 * Turns a JSON widget snapshot string into a Snapshot, or null when it is rejected. parse checks
 * size, version and userId, then builds each widget through the metrics and rows helpers, and the
 * prayer-times block through awqat. Personal tasks are delegated to PersonalTaskLogic.parseServer.
 * Every list is capped at a fixed length, and any exception thrown anywhere along this path
 * rejects the whole snapshot.
 */
package bd.risala.mrds

import org.json.JSONArray
import org.json.JSONObject

/**
 * Strict parser + runtime schema validator for the whitelisted widget snapshot.
 * Anything malformed is rejected -> null; unknown widget ids are dropped and
 * unknown states fall back to "unavailable".
 */
object Payload {
    const val VERSION = 1
    const val MAX_BYTES = 512 * 1024
    val IDS = listOf("director", "approvals", "attendance", "finance", "alerts", "tasks", "kitchen", "awqat")
    private val STATES = setOf("ok", "empty", "not-recorded", "no-permission", "unavailable")

    /**
     * Absent and JSON-null keys both give null. Any other value is converted to its string form
     * and cut to 300 characters.
     */
    private fun JSONObject.str(k: String): String? =
        if (has(k) && !isNull(k)) optString(k).take(300) else null
    /**
     * optDouble yields NaN for a non-numeric value, so text such as "abc" becomes null rather than
     * NaN.
     */
    private fun JSONObject.num(k: String): Double? =
        if (has(k) && !isNull(k)) optDouble(k).takeUnless { it.isNaN() } else null

    fun parse(json: String): Snapshot? {
        return try {
            // This compares the character count against MAX_BYTES (524,288) before any parsing is
            // done.
            if (json.length > MAX_BYTES) return null
            val o = JSONObject(json)
            // optInt returns 0 when "v" is missing, so a snapshot without a version fails this
            // check.
            if (o.optInt("v") != VERSION) return null
            // A blank userId, or one longer than 64 characters, makes require throw, and the catch
            // below turns that into null.
            val userId = o.getString("userId").also { require(it.isNotBlank() && it.length <= 64) }
            val widgetsJ = o.getJSONArray("widgets")
            val widgets = LinkedHashMap<String, Widget>()
            // Only the first 16 entries are read. If an id repeats, the later entry replaces the
            // earlier one's value but keeps its original position in the map.
            for (i in 0 until widgetsJ.length().coerceAtMost(16)) {
                val w = widgetsJ.getJSONObject(i)
                val id = w.getString("id")
                if (id !in IDS) continue                       // unknown/forged id -> drop
                // For example, a state of "loading" is stored as "unavailable".
                val state = w.getString("state").let { if (it in STATES) it else null } ?: "unavailable"
                widgets[id] = Widget(
                    id = id, state = state,
                    metrics = metrics(w.optJSONArray("metrics")),
                    rows = rows(w.optJSONArray("rows")),
                    note = w.str("note"),
                    link = Safe.path(w.str("link")),
                )
            }
            Snapshot(
                userId = userId,
                syncedAt = o.getLong("syncedAt"),
                today = o.optString("today").take(10),
                widgets = widgets,
                awqat = awqat(o.optJSONObject("awqat")),
                awqatState = o.optString("awqatState", "unavailable"),
                myTasks = PersonalTaskLogic.parseServer(o.optJSONArray("myTasks")),
            )
        } catch (_: Exception) { null }
    }

    private fun metrics(a: JSONArray?): List<Metric> {
        if (a == null) return emptyList()
        // At most 12 metrics are kept. An entry that is not an object makes getJSONObject throw,
        // which rejects the whole snapshot.
        return (0 until a.length().coerceAtMost(12)).map { i ->
            val m = a.getJSONObject(i)
            Metric(
                key = m.optString("key"), label = m.optString("label").take(80),
                value = m.num("value"), kind = m.optString("kind", "count"),
                text = m.str("text"), tone = m.str("tone"),
            )
        }
    }

    private fun rows(a: JSONArray?): List<RowItem> {
        if (a == null) return emptyList()
        return (0 until a.length().coerceAtMost(30)).map { i ->
            val r = a.getJSONObject(i)
            RowItem(
                key = r.optString("key"), label = r.optString("label").take(120),
                sub = r.str("sub"), value = r.str("value"), tone = r.str("tone"),
                link = r.str("link")?.let { Safe.path(it) },
            )
        }
    }

    private fun awqat(o: JSONObject?): Awqat? {
        if (o == null) return null
        // Missing arrays are treated as empty, so exceptions and items come out as empty lists.
        val exc = o.optJSONArray("exceptions") ?: JSONArray()
        val items = o.optJSONArray("items") ?: JSONArray()
        val jamaat = o.optJSONObject("jamaat")
        return Awqat(
            date = o.optString("date"), dayType = o.optString("dayType"),
            exceptions = (0 until exc.length().coerceAtMost(10)).map {
                val e = exc.getJSONObject(it); e.optString("kind") to e.optString("title").take(120)
            },
            items = (0 until items.length().coerceAtMost(96)).map {
                val x = items.getJSONObject(it)
                // start and end are required here. A missing or non-integer value throws and
                // rejects the entire snapshot.
                AwqatItem(x.getInt("start"), x.getInt("end"), x.optString("activity").take(120))
            },
            jamaat = jamaat?.let {
                // The map always holds all six keys, with null for prayers that are absent or null
                // in the JSON.
                listOf("fajr", "dhuhr", "asr", "maghrib", "isha", "jumuah").associateWith { k ->
                    if (it.has(k) && !it.isNull(k)) it.getInt(k) else null
                }
            },
        )
    }
}
