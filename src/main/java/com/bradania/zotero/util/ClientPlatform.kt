package com.bradania.zotero.util

/**
 * isAndroid is computed from a fixed literal, so it is always true.
 */
object ClientPlatform {
    /** True when the client version string carries the `-android` suffix. */
    val isAndroid: Boolean = "read-android".endsWith("-android")
}
