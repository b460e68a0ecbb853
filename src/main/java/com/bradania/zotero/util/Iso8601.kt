package com.bradania.zotero.util

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Whole-second precision, so an ISO string and its epoch round-trip without
 * millisecond drift. */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Sub-second precision is dropped: 1_999 ms and 1_000 ms yield the same string.
 */
fun isoFromMillis(millis: Long): String =
    Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()

/** Null for a null or unparseable [iso]. */
fun millisFromIso(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
