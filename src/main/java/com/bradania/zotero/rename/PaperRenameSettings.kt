package com.bradania.zotero.rename

import java.util.Locale

/**
 * The paper-rename preferences: the filename template and the lookup/ASCII toggles, stored as a
 * flat key/value map.
 */
data class PaperRenameSettings(
    val template: String,
    /** Opt-in for the online metadata lookup, on by default. */
    val networkLookup: Boolean,
    val asciiOnly: Boolean,
) {
    fun toMap(): Map<String, Any> = mapOf(
        TEMPLATE_KEY to template,
        NETWORK_LOOKUP_KEY to networkLookup,
        ASCII_ONLY_KEY to asciiOnly,
    )

    companion object {
        const val TEMPLATE_KEY = "bradania.rename.template"
        const val NETWORK_LOOKUP_KEY = "bradania.rename.networkLookup"
        const val ASCII_ONLY_KEY = "bradania.rename.asciiOnly"

        fun default(locale: Locale = Locale.getDefault()) = PaperRenameSettings(
            template = PaperFilenameDefaults.template(locale),
            networkLookup = true,
            asciiOnly = false,
        )

        /** The stored config → settings, falling back to defaults for anything missing/wrong-typed. */
        fun load(values: Map<String, Any?>?, locale: Locale = Locale.getDefault()): PaperRenameSettings {
            val base = default(locale)
            if (values == null) return base
            return base.copy(
                template = (values[TEMPLATE_KEY] as? String)?.takeIf { it.isNotBlank() } ?: base.template,
                networkLookup = values[NETWORK_LOOKUP_KEY] as? Boolean ?: base.networkLookup,
                asciiOnly = values[ASCII_ONLY_KEY] as? Boolean ?: base.asciiOnly,
            )
        }
    }
}
