package com.bradania.zotero.reading

import android.util.Log

/**
 * Debug logging for the reading view, gated by one logcat tag at debug level.
 */
object ReadingDebug {
    /**
     * The tag's level can be raised to DEBUG on the device to turn logging on.
     */
    const val TAG = "ReadingBlocks"

    /** True only when debug logging is enabled for the tag on the device. */
    val enabled: Boolean
        get() = Log.isLoggable(TAG, Log.DEBUG)

    fun log(message: String) {
        // This writes regardless of enabled; callers gate on enabled or sink.
        Log.d(TAG, message)
    }

    /** Null unless debug logging is enabled. */
    val sink: ((String) -> Unit)?
        get() = if (enabled) ::log else null
}
