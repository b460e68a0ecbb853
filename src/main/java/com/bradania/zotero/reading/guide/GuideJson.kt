/*
 * Formats and reads this package's JSON values: instants as whole-second ISO-8601 text, nullable
 * strings, and arbitrary values rendered as JSON literals.
 */
package com.bradania.zotero.reading.guide

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Locale

object GuideJson {
  /**
   * Truncates to whole seconds, so 12:00:00.750Z is written as 12:00:00Z.
   */
  fun date(instant: Instant): String = Instant.ofEpochSecond(instant.epochSecond).toString()

  /**
   * A missing, null, non-string or unparseable value gives null instead of throwing.
   */
  fun date(json: JSONObject, key: String): Instant? =
      string(json, key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

  fun string(json: JSONObject, key: String): String? =
      if (json.isNull(key)) null else json.opt(key) as? String

  fun text(value: Any): String =
      when (value) {
        is JSONObject,
        is JSONArray -> value.toString()
        is String -> JSONObject.quote(value)
        is Boolean,
        is Number -> value.toString()
        else -> JSONObject.quote(value.toString())
      }

  fun quote(text: String): String {
    val out = StringBuilder(text.length + 2).append('"')
    for (c in text) {
      when (c) {
        '"' -> out.append("\\\"")
        '\\' -> out.append("\\\\")
        '/' -> out.append("\\/")
        '\b' -> out.append("\\b")
        '\u000c' -> out.append("\\f")
        '\n' -> out.append("\\n")
        '\r' -> out.append("\\r")
        '\t' -> out.append("\\t")
        else ->
            if (c.code < 0x20) {
              out.append("\\u").append("%04x".format(Locale.ROOT, c.code))
            } else {
              out.append(c)
            }
      }
    }
    return out.append('"').toString()
  }
}
