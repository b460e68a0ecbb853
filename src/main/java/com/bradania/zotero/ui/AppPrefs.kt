package com.bradania.zotero.ui

import android.content.SharedPreferences

/** Reads a Boolean preference, returning null when it was never set (absent). */
internal fun SharedPreferences.booleanOrNull(key: String): Boolean? =
    if (contains(key)) getBoolean(key, false) else null

/** Reads an enum from its stored `name`, returning null when absent or unrecognized. */
private inline fun <reified E : Enum<E>> SharedPreferences.enumOrNull(key: String): E? =
    runCatching { getString(key, null)?.let { enumValueOf<E>(it) } }.getOrNull()

/** Reads an enum from its stored `name`, falling back to [fallback] when absent or unrecognized. */
private inline fun <reified E : Enum<E>> SharedPreferences.enumOr(key: String, fallback: E): E =
    enumOrNull<E>(key) ?: fallback
