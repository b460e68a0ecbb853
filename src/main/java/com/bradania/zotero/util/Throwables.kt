package com.bradania.zotero.util

// The Throwable cause-chain walk, shared instead of hand-rolled per call site.
// Stops at a self-referencing cause and after `limit` entries.
fun Throwable.causeChain(limit: Int = 8): Sequence<Throwable> =
    generateSequence(this) { it.cause.takeIf { next -> next !== it } }.take(limit)
