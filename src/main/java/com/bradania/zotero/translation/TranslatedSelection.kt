package com.bradania.zotero.translation

import com.bradania.zotero.observability.Analytics

/**
 * A translated selection and the engine that made it.
 */
data class TranslatedSelection(val text: String, val engine: Analytics.TranslationEngine)
