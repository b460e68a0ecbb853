/*
 * Turns maps, lists, strings, booleans and Int/Long values into JSON text by recursing through
 * append, writing object keys in sorted order so equal inputs give equal output; any other type
 * throws.
 */
package com.bradania.zotero.translation

import com.bradania.zotero.reading.JsonText

/**
 * Deterministic (keys-sorted) JSON so the output is stable for equal values.
 * Map entries with null values are skipped; only strings, booleans, Int/Long,
 * string-keyed maps and lists are supported.
 */
object SortedJson {
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> string(out, value)
            is Boolean -> out.append(value)
            is Int, is Long -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                var first = true
                // Every key is cast to String, so a non-string key throws; sorting means {b=1,
                // a=2} is written as {"a":2,"b":1}.
                for (key in value.keys.map { it as String }.sorted()) {
                    // Null-valued entries are skipped before the comma check, so {a=null, b=1}
                    // yields {"b":1} with no stray comma.
                    val entry = value[key] ?: continue
                    if (!first) out.append(',')
                    string(out, key)
                    out.append(':')
                    append(out, entry)
                    first = false
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                for ((i, item) in value.withIndex()) {
                    if (i > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> error("no JSON for ${value::class.java.simpleName}")
        }
    }

    private fun string(out: StringBuilder, value: String) {
        with(JsonText) { out.appendString(value, false) }
    }
}
