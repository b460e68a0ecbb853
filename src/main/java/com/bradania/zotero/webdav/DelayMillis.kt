package com.bradania.zotero.webdav

import kotlinx.coroutines.delay

/** Waits [millis] milliseconds using the coroutine delay. */
internal suspend fun delayMillis(millis: Long) = delay(millis)
