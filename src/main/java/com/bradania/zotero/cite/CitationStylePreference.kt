package com.bradania.zotero.cite

import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/** The citation style a viewer chose, and whether citation keys are kept in Markdown. */
object CitationStylePreference {

    val current: CitationStyle get() = AppPrefs.citationStyle

    fun choose(style: CitationStyle) {
        // Analytics fires only on an actual change, but the preference is written either way.
        if (style != current) Analytics.settingChanged(Analytics.Setting.CITATION_STYLE, style.id)
        AppPrefs.updateCitationStyle(style)
    }

    /** Whether citation keys are kept in Markdown. */
    val keepKeysInMarkdown: Boolean get() = AppPrefs.citationKeepKeysInMarkdown

    fun chooseKeepKeysInMarkdown(keep: Boolean) {
        AppPrefs.updateCitationKeepKeysInMarkdown(keep)
    }
}
