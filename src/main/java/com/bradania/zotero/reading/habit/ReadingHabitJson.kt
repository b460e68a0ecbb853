/*
 * Converts a reading-habit record to and from a JSON object, and renders JSON values as canonical
 * text. `write` clears the habit keys in a target object and then puts back only the fields that
 * are set, so other keys in a shared object survive. `read` rebuilds the record from the same keys
 * and silently drops entries whose dates do not parse. `sorted` walks objects and arrays
 * recursively with object keys in sorted order, so equal content yields equal strings whatever the
 * insertion order.
 */
package com.bradania.zotero.reading.habit

import com.bradania.zotero.reading.guide.GuideJson
import com.bradania.zotero.util.isoFromMillis
import com.bradania.zotero.util.millisFromIso

import org.json.JSONArray
import org.json.JSONObject

/** Plain-JSON form of [ReadingHabitRecord]. */
internal object ReadingHabitJson {

    /** The JSON keys the habit layer owns; a writer removes exactly these before re-writing. */
    val keys: Set<String> = setOf(TITLE, FIGURE_LABEL, PLAN_ASKED_AT, PLAN, RECALL, ACTIVE_DAYS, UPDATED_AT)

    /** Write [record] into [into], replacing exactly the habit keys. */
    fun write(record: ReadingHabitRecord, into: JSONObject = JSONObject()): JSONObject {
        // Clearing first means a field that is now null or empty leaves no stale value from an
        // earlier write, while keys outside `keys` stay untouched.
        for (key in keys) into.remove(key)
        record.title?.let { into.put(TITLE, it) }
        record.figureLabel?.let { into.put(FIGURE_LABEL, it) }
        // Instants are stored as ISO strings through `isoFromMillis`; `read` maps them back with
        // `millisFromIso`.
        record.planAskedAt?.let { into.put(PLAN_ASKED_AT, isoFromMillis(it)) }
        record.plan?.let { plan ->
            val days = JSONArray()
            for (day in plan.days) {
                days.put(
                    JSONObject()
                        .put("date", day.date.toString())
                        .put("units", JSONArray(day.units.map { it.wire })),
                )
            }
            into.put(
                PLAN,
                JSONObject()
                    .put("deadline", plan.deadline.toString())
                    .put("days", days)
                    .put("madeAt", isoFromMillis(plan.madeAt))
                    .also { o -> plan.remindAt?.let { o.put("remindAt", it) } },
            )
        }
        // Empty recall and active-day lists are omitted, and `read` turns a missing key back into
        // an empty list, so a round trip gives an equal record.
        if (record.recall.isNotEmpty()) {
            val entries = JSONArray()
            for (entry in record.recall) {
                entries.put(
                    JSONObject()
                        .put("due", entry.due.toString())
                        .put("after", entry.after)
                        .also { o ->
                            entry.shownAt?.let { o.put("shownAt", isoFromMillis(it)) }
                            entry.answeredAt?.let { o.put("answeredAt", isoFromMillis(it)) }
                            entry.answer?.let { o.put("answer", it) }
                        },
                )
            }
            into.put(RECALL, entries)
        }
        if (record.activeDays.isNotEmpty()) {
            into.put(ACTIVE_DAYS, JSONArray(record.activeDays.map { it.toString() }))
        }
        // An `updatedAt` of zero or below is not written, and `read` turns its absence back into
        // 0L.
        if (record.updatedAt > 0L) into.put(UPDATED_AT, isoFromMillis(record.updatedAt))
        return into
    }

    /**
     * Title and figure label use `has` and `isNull` checks, so a missing or null key reads as null
     * while a present empty string is kept.
     */
    fun read(o: JSONObject): ReadingHabitRecord = ReadingHabitRecord(
        title = o.optString(TITLE).takeIf { o.has(TITLE) && !o.isNull(TITLE) },
        figureLabel = o.optString(FIGURE_LABEL).takeIf { o.has(FIGURE_LABEL) && !o.isNull(FIGURE_LABEL) },
        planAskedAt = millisFromIso(o.optString(PLAN_ASKED_AT).takeIf { it.isNotEmpty() }),
        plan = o.optJSONObject(PLAN)?.let(::readPlan),
        recall = o.optJSONArray(RECALL)?.let(::readRecall).orEmpty(),
        activeDays = o.optJSONArray(ACTIVE_DAYS)?.let { array ->
            (0 until array.length()).mapNotNull { i -> LocalDay.parse(array.optString(i).takeIf { it.isNotEmpty() }) }
        }.orEmpty(),
        updatedAt = millisFromIso(o.optString(UPDATED_AT).takeIf { it.isNotEmpty() }) ?: 0L,
    )

    private fun readPlan(o: JSONObject): ReadingPlan? {
        // A plan without a parseable deadline is dropped whole, so `read` returns the record with
        // no plan.
        val deadline = LocalDay.parse(o.optString("deadline").takeIf { it.isNotEmpty() }) ?: return null
        val days = o.optJSONArray("days")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                val day = array.optJSONObject(i)?.let { d ->
                    LocalDay.parse(d.optString("date").takeIf { it.isNotEmpty() })?.let { date ->
                        val units = d.optJSONArray("units")?.let { a ->
                            (0 until a.length()).mapNotNull { j -> PlanUnit.of(a.optString(j)) }
                        }.orEmpty()
                        ReadingPlan.Day(date, units)
                    }
                }
                day
            }
        }.orEmpty()
        // A missing `madeAt` becomes 0L; a stored `remindAt` of -5 falls to the -1 side of
        // `takeIf` and becomes null.
        return ReadingPlan(
            deadline = deadline,
            madeAt = millisFromIso(o.optString("madeAt").takeIf { it.isNotEmpty() }) ?: 0L,
            remindAt = if (o.has("remindAt") && !o.isNull("remindAt")) o.optInt("remindAt", -1).takeIf { it >= 0 } else null,
            days = days,
        )
    }

    /**
     * Recall entries that are not objects or have no parseable `due` are skipped; a missing
     * `after` defaults to 0.
     */
    private fun readRecall(array: JSONArray): List<RecallEntry> = (0 until array.length()).mapNotNull { i ->
        array.optJSONObject(i)?.let { o ->
            LocalDay.parse(o.optString("due").takeIf { it.isNotEmpty() })?.let { due ->
                RecallEntry(
                    due = due,
                    after = o.optInt("after", 0),
                    shownAt = millisFromIso(o.optString("shownAt").takeIf { it.isNotEmpty() }),
                    answeredAt = millisFromIso(o.optString("answeredAt").takeIf { it.isNotEmpty() }),
                    answer = if (o.has("answer") && !o.isNull("answer")) o.optString("answer") else null,
                )
            }
        }
    }

    /** Canonical serialization with recursively sorted object keys. */
    fun sorted(value: Any?): String = buildString { appendSorted(value, this) }

    private fun appendSorted(value: Any?, out: StringBuilder) {
        when (value) {
            // Both Kotlin null and `JSONObject.NULL` print as the literal null.
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> {
                out.append('{')
                // Keys are sorted as plain strings, so {"b":1,"a":2} and {"a":2,"b":1} both render
                // as {"a":2,"b":1}.
                value.keys().asSequence().toList().sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    out.append(quote(key)).append(':')
                    appendSorted(value.opt(key), out)
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) out.append(',')
                    appendSorted(value.opt(index), out)
                }
                out.append(']')
            }
            is String -> out.append(quote(value))
            is Boolean -> out.append(value.toString())
            is Number -> out.append(JSONObject.numberToString(value))
            else -> out.append(quote(value.toString()))
        }
    }

    /**
     * Quoting is delegated to `GuideJson`, so strings here are escaped the same way as in the
     * guide's own JSON.
     */
    fun quote(text: String): String = GuideJson.quote(text)

    // Wire keys of the habit layer.
    const val TITLE = "title"
    const val FIGURE_LABEL = "figureLabel"
    const val PLAN_ASKED_AT = "planAskedAt"
    const val PLAN = "plan"
    const val RECALL = "recall"
    const val ACTIVE_DAYS = "activeDays"
    const val UPDATED_AT = "updatedAt"
}
