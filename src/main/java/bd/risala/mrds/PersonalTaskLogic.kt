/*
 * Pure functions that keep an offline queue of personal-task edits and lay it over server
 * snapshots. User edits become TaskAction entries appended to TaskQueue.pending by enqueueCreate
 * and enqueueToggle. lease hands the whole pending list out for sending, serialized by wire, and
 * applyResults then moves each acknowledged action to applied or drops it with a notice. merge
 * overlays recent applied actions and all pending ones onto the server list, and ordered and
 * dueLabel shape that list for display. Every transition returns a new TaskQueue and leaves its
 * input unchanged.
 */
package bd.risala.mrds

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * ব্যক্তিগত কাজের (personal tasks) লজিক — সম্পূর্ণ পিওর ফাংশন।
 * local-first ও idempotent action queue: প্রতিটি পরিবর্তন (একটি TaskAction) স্থানীয় actionId (aid) দিয়ে চিহ্নিত।
 */
object PersonalTaskLogic {

  /**
   * Caps pending actions at enqueue time, and also bounds how many result entries and stored
   * actions are read back.
   */
  const val MAX_PENDING = 200
  const val MAX_TITLE = 200
  const val MAX_NOTE = 1000
  /**
   * A leased batch blocks any further lease until its leaseUntil passes, so this is the wait
   * before an unanswered batch can be resent.
   */
  const val LEASE_MS = 60_000L

  /**
   * Accepts any 36 characters of hex digits and hyphens, in any arrangement; it gates server ids
   * and toggle targets.
   */
  private val ID = Regex("^[0-9a-fA-F-]{36}$")
  /**
   * Checks only the digit shape, not whether the month or day exist.
   */
  private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

  // ---------- validation ----------

  fun clean(title: String): String = title.trim().replace(Regex("\\s+"), " ")

  /** অবৈধ হলে বাংলা এরর, বৈধ হলে null। */
  fun validate(title: String, note: String?, dueDate: String?, dueMinute: Int?): String? {
    // clean collapses whitespace runs, so a title of only spaces becomes empty, and the length
    // limit below is measured after collapsing.
    if (clean(title).isEmpty()) return "কাজের শিরোনাম লিখুন"
    if (clean(title).length > MAX_TITLE) return "শিরোনাম সর্বোচ্চ ${Fmt.bn(MAX_TITLE.toString())} অক্ষর"
    if ((note?.length ?: 0) > MAX_NOTE) return "নোট সর্বোচ্চ ${Fmt.bn(MAX_NOTE.toString())} অক্ষর"
    if (dueDate != null && !DATE.matches(dueDate)) return "তারিখ সঠিক নয়"
    // Minutes since midnight, so 0..1439 is valid; 1439 is 23:59.
    if (dueMinute != null && (dueMinute < 0 || dueMinute >= 1440)) return "সময় সঠিক নয়"
    // A time without a date is rejected.
    if (dueMinute != null && dueDate == null) return "সময় দিলে তারিখও দিন"
    return null
  }

  // ---------- merge (server snapshot + local queue overlay) ----------

  private fun resolve(ref: String?, q: TaskQueue): String? {
    // A "local:<aid>" ref maps to the server id recorded when that create was applied. If there is
    // no such applied entry, or it has no serverId, the ref comes back unchanged and stays local.
    if (ref != null && ref.startsWith("local:")) {
      val a = q.applied.firstOrNull { it.aid == ref.removePrefix("local:") }
      if (a != null && a.serverId != null) return a.serverId
    }
    return ref
  }

  /**
   * সার্ভার স্ন্যাপশট + কিউ মিলিয়ে চূড়ান্ত তালিকা। স্ন্যাপশটের পরে ack হওয়া applied action
   * ও pending action স্ন্যাপশটের ওপরে বসানো হয়।
   */
  fun merge(server: List<ServerTask>?, q: TaskQueue, snapSyncedAt: Long): List<MyTask> {
    // Keyed by task id so later overlay steps overwrite server entries. Insertion order keeps
    // server order, followed by any newly added entries.
    val m = LinkedHashMap<String, MyTask>()
    // Open tasks can always be reopened; DONE tasks take the server's canReopen flag.
    server?.forEach {
      m[it.id] = MyTask(it.id, it.title, it.dueDate, it.dueMinute,
        done = it.status == "DONE",
        canToggle = it.status != "DONE" || it.canReopen,
        pending = false)
    }
    // 1) শুধুমাত্র সেই AppliedAction যেগুলো স্ন্যাপশটের পরে ack হয়েছে
    for (a in q.applied.filter { it.ackAt > snapSyncedAt && it.serverId != null }) {
      // Acks at or before the snapshot time are skipped, since the snapshot already reflects them.
      // An applied create never duplicates an id already present, and done/reopen change only
      // tasks already in the map.
      val sid = a.serverId!!
      when (a.type) {
        "create" -> if (!m.containsKey(sid)) m[sid] = MyTask(sid, a.title ?: "", a.dueDate, a.dueMinute,
          done = false, canToggle = true, pending = false)
        "done" -> m[sid]?.let { m[sid] = it.copy(done = true, canToggle = true) }
        "reopen" -> m[sid]?.let { m[sid] = it.copy(done = false, canToggle = true) }
      }
    }
    // 2) pending overlay — local id বা resolved serverId দিয়ে
    for (a in q.pending) {
      // Pending creates appear under their local id. Toggles resolve their ref first, so a toggle
      // queued against a local id lands on the server task once its create is applied. Toggles on
      // ids absent from the map are ignored.
      when (a.type) {
        "create" -> m["local:${a.aid}"] = MyTask("local:${a.aid}", a.title ?: "",
          a.dueDate, a.dueMinute, done = false, canToggle = true, pending = true)
        "done", "reopen" -> {
          val key = resolve(a.ref, q) ?: continue
          m[key]?.let { m[key] = it.copy(done = a.type == "done", canToggle = true, pending = true) }
        }
      }
    }
    return m.values.toList()
  }

  /** খোলা কাজ আগে: অতিবাহিত, আজ, আসন্ন, বেলা-নির্ধারণহীন; তারপর সম্পন্ন। */
  fun ordered(tasks: List<MyTask>, today: String): List<MyTask> {
    // Buckets: overdue 0, today 1, future 2, undated 3. Plain string comparison works because
    // yyyy-mm-dd strings sort in date order.
    fun bucket(t: MyTask): Int = when {
      t.dueDate == null -> 3
      t.dueDate < today -> 0
      t.dueDate == today -> 1
      else -> 2
    }
    // Within a bucket, open tasks sort by date, then minute. A missing minute counts as 1440, so
    // it follows every timed task on the same date. Done tasks keep their input order after all
    // open ones.
    val open = tasks.filter { !it.done }
      .sortedWith(compareBy<MyTask>({ bucket(it) }, { it.dueDate ?: "" }, { it.dueMinute ?: 1440 }))
    val done = tasks.filter { it.done }
    return open + done
  }

  /** নির্ধারিত তারিখের লেবেল — দেরি/আজ/কাল/তারিখ + সময়। */
  fun dueLabel(t: MyTask, today: String): String? {
    val d = t.dueDate ?: return null
    val tm = t.dueMinute?.let { " " + Fmt.time(it) } ?: ""
    // today must be ISO formatted, or LocalDate.parse throws.
    val tomorrow = LocalDate.parse(today).plusDays(1).toString()
    return when {
      // Only open tasks are marked late. A done task with a past date falls through to the plain
      // date label.
      !t.done && d < today -> "দেরি"
      d == today -> "আজ$tm"
      d == tomorrow -> "কাল$tm"
      else -> {
        val dd = LocalDate.parse(d)
        // Day and month without leading zeros, passed through Fmt.bn.
        Fmt.bn("${dd.dayOfMonth}/${dd.monthValue}") + tm
      }
    }
  }

  // ---------- queue transitions ----------

  fun enqueueCreate(q: TaskQueue, title: String, note: String?,
                    dueDate: String?, dueMinute: Int?, aid: String, now: Long): TaskQueue {
    // The validation message becomes the exception text for the caller to show.
    validate(title, note, dueDate, dueMinute)?.let { throw IllegalArgumentException(it) }
    if (q.pending.size >= MAX_PENDING)
      throw IllegalArgumentException("অনেক পরিবর্তন সিঙ্কের অপেক্ষায় — আগে ইন্টারনেটে সংযুক্ত হয়ে অ্যাপ খুলুন")
    // A blank note is stored as null. A create has no ref, and its task is later addressed as
    // "local:" plus this aid.
    return q.copy(pending = q.pending + TaskAction(aid, "create", null,
      clean(title), note?.trim()?.ifEmpty { null }, dueDate, dueMinute, createdAt = now))
  }

  /**
   * done/reopen enqueue। taskId = "local:<aid>" (pending create) অথবা সার্ভার UUID (resolve করে)।
   */
  fun enqueueToggle(q: TaskQueue, taskId: String, done: Boolean, aid: String, now: Long): TaskQueue {
    // Resolving first makes toggles on the same task compare equal whether they were queued before
    // or after its create was acknowledged.
    val real = resolve(taskId, q) ?: return q
    // লোকাল id অথবা বৈধ সার্ভার UUID হতে হবে
    if (!real.startsWith("local:") && !ID.matches(real)) return q
    val type = if (done) "done" else "reopen"
    // একই টাস্কের সর্বশেষ pending done/reopen
    val lastSame = q.pending.lastOrNull {
      (it.type == "done" || it.type == "reopen") && resolve(it.ref, q) == real
    }
    // Asking twice for the same state, such as done then done, leaves the queue as it is.
    if (lastSame != null && lastSame.type == type) return q // একই অবস্থা আগেই অপেক্ষায়
    // শেষ action এখনো পাঠানো হয়নি — সেটা বাদ দিলেই উল্টানো হয়
    if (lastSame != null && lastSame.attempts == 0 && lastSame.leaseUntil == 0L) {
      // An opposite toggle that was never leased cancels the earlier one instead of adding a new
      // action. For example, done then reopen before sync leaves neither entry. Once attempts > 0
      // or a lease was set, the earlier action may have reached the server, so a new action is
      // appended instead.
      return q.copy(pending = q.pending - lastSame)
    }
    if (q.pending.size >= MAX_PENDING)
      throw IllegalArgumentException("অনেক পরিবর্তন সিঙ্কের অপেক্ষায় — আগে ইন্টারনেটে সংযুক্ত হয়ে অ্যাপ খুলুন")
    // The stored ref is the resolved id, not the caller's taskId.
    return q.copy(pending = q.pending + TaskAction(aid, type, real, null, null, null, null, createdAt = now))
  }

  /**
   * pending create বাতিল করুন (সাথে তার ওপর নির্ভরশীল toggle)। পাঠানো শুরু হয়ে গেলে
   * (attempts>0) বা lease-এ থাকলে queue অপরিবর্তিত।
   */
  fun discardCreate(q: TaskQueue, localId: String): TaskQueue {
    val aid = localId.removePrefix("local:")
    // Only a create still in pending can be discarded; an applied or unknown aid returns the queue
    // unchanged.
    val x = q.pending.firstOrNull { it.aid == aid && it.type == "create" } ?: return q
    if (x.attempts > 0 || x.leaseUntil > 0L) return q // পাঠানো শুরু — ছোঁবে না
    // Removes the create itself and every action whose ref still points at its local id.
    return q.copy(pending = q.pending.filter { it.aid != aid && it.ref != "local:$aid" })
  }

  /**
   * সব pending action একসাথে lease করুন। pending খালি হলে বা কোনো action-এর lease এখনো
   * চালু থাকলে খালি তালিকা ও অপরিবর্তিত queue। ফেরত: পাঠানোর action ও lease করা queue।
   */
  fun lease(q: TaskQueue, now: Long): Pair<List<TaskAction>, TaskQueue> {
    // Leasing is all-or-nothing. For example, a lease at now=1000 sets leaseUntil=61000; a call at
    // 60999 gets nothing, while a call at 61000 passes because the test is strictly greater.
    if (q.pending.isEmpty() || q.pending.any { it.leaseUntil > now }) return emptyList<TaskAction>() to q
    // প্রতিটির attempts বাড়াও ও lease সময় বসাও
    val batch = q.pending.map { it.copy(attempts = it.attempts + 1, leaseUntil = now + LEASE_MS) }
    val leased = q.copy(pending = batch)
    // The caller receives the actions as they were before this lease's attempts increment, while
    // the returned queue holds the incremented copies.
    return q.pending to leased
  }

  /**
   * সার্ভারের ফলাফল (v1) queue-তে প্রয়োগ। শুধু pending-এ মেলা aid আপডেট হয়।
   * retry → lease মুছে pending-এ থাকে; applied → সার্ভার id সহ applied-এ সরে;
   * failed → queue থেকে বাদ, ছোট notice রাখা হয়।
   */
  fun applyResults(q: TaskQueue, json: String, now: Long): TaskQueue {
    // Only version 1 is accepted. A parse error or any other version leaves the queue unchanged.
    val root = try { JSONObject(json).takeIf { it.optInt("v") == 1 } } catch (e: Exception) { null }
    val results = root?.optJSONArray("results") ?: return q // অবৈধ উত্তর → queue অপরিবর্তিত
    var pending = q.pending
    var applied = q.applied
    var notices = q.notices
    for (i in 0 until minOf(results.length(), MAX_PENDING)) {
      val r = results.optJSONObject(i) ?: continue
      val aid = r.optString("aid")
      // Results for aids no longer in pending are skipped, so a repeated response is harmless.
      val action = pending.firstOrNull { it.aid == aid } ?: continue // অজানা aid — বাদ
      when (r.optString("outcome")) {
        "retry" -> {
          // attempts is kept; only the lease is cleared, so this action no longer blocks the next
          // lease.
          pending = pending.map { if (it.aid == aid) it.copy(leaseUntil = 0L) else it }
        }
        "applied" -> {
          // A serverId failing the ID check becomes null. The action still moves to applied, but
          // merge and resolve ignore it.
          val sid = r.optString("serverId").takeIf { ID.matches(it) }
          pending = pending - action
          applied = applied + action.copy(leaseUntil = 0L, ackAt = now, serverId = sid)
          // Toggles queued against the new task's local id now point at its server id.
          if (sid != null && action.type == "create") {
            // নির্ভরশীল toggle-এর ref সার্ভার id-তে বদলাও
            pending = pending.map { if (it.ref == "local:$aid") it.copy(ref = sid) else it }
          }
        }
        "failed" -> {
          // terminal: queue থেকে সরাও এবং ছোট কারণ রাখো (≤২০০ ক্যারেক্টারের)
          pending = pending - action
          // Toggles carry no title, so a fixed label describing the action is used instead.
          val noticeTitle = (action.title ?: if (action.type == "done") "সম্পন্ন চিহ্ন" else "আবার খোলা").take(MAX_TITLE)
          val msg = r.optString("message").take(200).ifBlank { "সার্ভার গ্রহণ করেনি" }
          // The newest notice goes first, and only five are kept.
          notices = (listOf(SyncNotice(aid, noticeTitle, msg, now)) + notices).take(5)
        }
      }
    }
    // applied: ১ দিন ও সর্বোচ্চ ৫০টি; notices: ৭ দিন
    applied = applied.filter { now - it.ackAt < 86_400_000L }.takeLast(50)
    notices = notices.filter { now - it.at < 604_800_000L }
    // Rebuilt from the three updated lists.
    return TaskQueue(pending, applied, notices)
  }

  /** স্ন্যাপশটের syncedAt-এর আগে বা সমান সময়ে ack হওয়া AppliedAction বাদ দাও। */
  fun pruneApplied(q: TaskQueue, snapSyncedAt: Long): TaskQueue =
    q.copy(applied = q.applied.filter { it.ackAt > snapSyncedAt })

  /** ব্যবহারকারী sync notices বাতিল করো। */
  fun dismissNotices(q: TaskQueue): TaskQueue = q.copy(notices = emptyList())

  // ---------- JSON ----------

  /** সার্ভারে পাঠানোর JSON (v1)। */
  fun wire(actions: List<TaskAction>): String {
    // The outgoing version-1 form carries no lease, ack or serverId fields.
    val root = JSONObject().put("v", 1)
    val arr = JSONArray()
    for (x in actions) arr.put(JSONObject()
      .put("aid", x.aid).put("type", x.type)
      .put("ref", x.ref ?: JSONObject.NULL)
      .put("title", x.title ?: JSONObject.NULL)
      .put("note", x.note ?: JSONObject.NULL)
      .put("dueDate", x.dueDate ?: JSONObject.NULL)
      .put("dueMinute", x.dueMinute ?: JSONObject.NULL)
      .put("createdAt", x.createdAt)
      .put("attempts", x.attempts))
    root.put("actions", arr)
    return root.toString()
  }

  /**
   * The storage form also keeps lease, ack and serverId, so fromJson can restore a queue mid-send.
   */
  private fun actionJson(x: TaskAction): JSONObject = JSONObject()
    .put("aid", x.aid).put("type", x.type)
    .put("ref", x.ref ?: JSONObject.NULL)
    .put("title", x.title ?: JSONObject.NULL)
    .put("note", x.note ?: JSONObject.NULL)
    .put("dueDate", x.dueDate ?: JSONObject.NULL)
    .put("dueMinute", x.dueMinute ?: JSONObject.NULL)
    .put("createdAt", x.createdAt)
    .put("attempts", x.attempts)
    .put("leaseUntil", x.leaseUntil)
    .put("ackAt", x.ackAt)
    .put("serverId", x.serverId ?: JSONObject.NULL)

  /**
   * Returns null both when the key is missing and when it holds JSON null.
   */
  private fun optStr(o: JSONObject, k: String): String? =
    if (o.has(k) && !o.isNull(k)) o.optString(k) else null

  private fun action(o: JSONObject): TaskAction? {
    // Blank aids and unknown types drop the entry. Out-of-range dates, minutes and server ids
    // become null rather than rejecting the action.
    val aid = o.optString("aid").take(64)
    val type = o.optString("type")
    if (aid.isBlank() || type !in setOf("create", "done", "reopen")) return null
    return TaskAction(
      aid = aid, type = type,
      ref = optStr(o, "ref")?.take(80),
      title = optStr(o, "title")?.take(MAX_TITLE),
      note = optStr(o, "note")?.take(MAX_NOTE),
      dueDate = optStr(o, "dueDate")?.takeIf { DATE.matches(it) },
      dueMinute = if (o.has("dueMinute") && !o.isNull("dueMinute"))
        o.optInt("dueMinute").takeIf { it in 0 until 1440 } else null,
      createdAt = o.optLong("createdAt"),
      attempts = o.optInt("attempts"),
      leaseUntil = o.optLong("leaseUntil"),
      ackAt = o.optLong("ackAt"),
      serverId = optStr(o, "serverId")?.takeIf { ID.matches(it) }
    )
  }

  fun toJson(q: TaskQueue): String {
    // Stored under version 2, which is the only version fromJson reads.
    val root = JSONObject().put("v", 2)
    val parr = JSONArray()
    for (x in q.pending) parr.put(actionJson(x))
    root.put("pending", parr)
    val aarr = JSONArray()
    for (x in q.applied) aarr.put(actionJson(x))
    root.put("applied", aarr)
    val narr = JSONArray()
    for (n in q.notices) narr.put(JSONObject()
      .put("aid", n.aid).put("title", n.title).put("message", n.message).put("at", n.at))
    root.put("notices", narr)
    return root.toString()
  }

  /**
   * Any exception, including from a null or malformed string, yields an empty queue.
   */
  fun fromJson(s: String?): TaskQueue = try {
    val root = JSONObject(s ?: "")
    // A stored queue with any other version is discarded entirely.
    if (root.optInt("v") != 2) TaskQueue() else {
      val parr = root.optJSONArray("pending")
      val aarr = root.optJSONArray("applied")
      val narr = root.optJSONArray("notices")
      val p = parr?.let { arr -> (0 until minOf(arr.length(), MAX_PENDING))
        .mapNotNull { arr.optJSONObject(it)?.let(::action) } } ?: emptyList()
      val a = aarr?.let { arr -> (0 until minOf(arr.length(), MAX_PENDING))
        .mapNotNull { arr.optJSONObject(it)?.let(::action) } } ?: emptyList()
      val n = if (narr == null) emptyList() else
        (0 until minOf(narr.length(), 5)).mapNotNull {
          narr.optJSONObject(it)?.let { o -> SyncNotice(
            o.optString("aid"), o.optString("title").take(MAX_TITLE),
            o.optString("message").take(200), o.optLong("at")) }
        }
      TaskQueue(p, a, n)
    }
  } catch (e: Exception) { TaskQueue() }

  /** সার্ভারের টাস্ক JSON array পার্স — অবৈধ আইটেম বাদ, সর্বোচ্চ ৬০টি। */
  fun parseServer(a: JSONArray?): List<ServerTask>? = a?.let { arr ->
    val list = mutableListOf<ServerTask>()
    // At most 60 items are examined, and invalid ones are skipped without failing the whole list.
    for (i in 0 until minOf(arr.length(), 60)) {
      val o = arr.optJSONObject(i) ?: continue
      val id = o.optString("id")
      val title = clean(o.optString("title")).take(MAX_TITLE)
      val status = o.optString("status")
      // An item needs a well-formed id, a non-empty cleaned title and one of the three known
      // statuses.
      if (ID.matches(id) && title.isNotEmpty() && status in setOf("OPEN", "IN_PROGRESS", "DONE")) {
        list.add(ServerTask(id, title,
          optStr(o, "dueDate")?.takeIf { DATE.matches(it) },
          if (o.has("dueMinute") && !o.isNull("dueMinute"))
            o.optInt("dueMinute").takeIf { it in 0 until 1440 } else null,
          status, o.optBoolean("canReopen"), o.optLong("updatedAt")))
      }
    }
    // The result is null only when the input array is null; merge then treats it as having no
    // snapshot.
    list
  }
}
