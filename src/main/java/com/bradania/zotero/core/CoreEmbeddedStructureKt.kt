/*
 * Shared JSON helper that reads optional string fields when decoding core output.
 */
@file:JvmName("CoreEmbeddedStructureKt")

package com.bradania.zotero.core

import org.json.JSONObject

/**
 * Yields null only when the key is absent; a present key goes through getString.
 */
internal fun JSONObject.optStringOrNull(key: String): String? = if (has(key)) getString(key) else null
