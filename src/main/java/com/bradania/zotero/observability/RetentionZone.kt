package com.bradania.zotero.observability

import java.time.ZoneId

// The system time zone, read on each call.
private object RetentionZone : () -> ZoneId {
  /**
   * Not cached, so a time zone change applies from the next call.
   */
  override fun invoke(): ZoneId = ZoneId.systemDefault()
}
