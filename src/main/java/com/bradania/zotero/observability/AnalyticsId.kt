package com.bradania.zotero.observability

import java.util.UUID

// The anonymous analytics identifier's own rules, as a pure function so the persistence seam stays
// trivial.
object AnalyticsId {

  // A parse, not a regex over the UUID shape: the value must round-trip as a UUID.
  fun isValid(value: String?): Boolean =
    value != null && runCatching { UUID.fromString(value) }.isSuccess

  // The stored identifier when still valid, else a freshly minted one written back. `mint` runs only
  // on a miss (lazy), so no stray identifier is ever generated.
  fun readOrMint(
    read: () -> String?,
    write: (String) -> Unit,
    mint: () -> String = { UUID.randomUUID().toString() },
  ): String {
    // A stored value that doesn't parse as a UUID is treated like no value and replaced.
    val current = read()?.takeIf { isValid(it) }
    if (current != null) return current
    val fresh = mint()
    // Written before returning, so the next read gets this same identifier back.
    write(fresh)
    return fresh
  }
}
