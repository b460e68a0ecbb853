package com.bradania.zotero.observability

// Epoch-milliseconds source for retention.
private object RetentionNow : () -> Long {
  /**
   * Wall-clock time, so it jumps whenever the device clock is changed.
   */
  override fun invoke(): Long = System.currentTimeMillis()
}
