package com.bradania.zotero.cite

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * How a citation key (see [BibTeX]) is wrapped when something cites it.
 *
 * [LATEX] is `\cite{key}` / `\cite[locator]{key}`.
 */
enum class CitationKeyForm(val labelKey: String) {
    PANDOC("cite.form.pandoc"),
    AT("cite.form.at"),
    LATEX("cite.form.latex"),
    BARE("cite.form.bare");

    /**
     * Wraps [key] in this form's cite syntax.
     */
    fun wrap(key: String): String = when (this) {
        PANDOC -> "[@$key]"
        AT -> "@$key"
        LATEX -> "\\cite{$key}"
        BARE -> key
    }

    /**
     * Wraps [key] together with a [locator]; a null or blank locator falls
     * back to the plain form. Bare has no cite syntax to carry a locator,
     * so it just appends it.
     */
    fun wrap(key: String, locator: String?): String = if (locator.isNullOrBlank()) wrap(key)
    else when (this) {
        // With key doe2020 and locator "p. 12" this gives [@doe2020, p. 12], @doe2020 [p. 12],
        // \cite[p.~12]{doe2020} and doe2020, p. 12.
        PANDOC -> "[@$key, $locator]"
        AT -> "@$key [$locator]"
        // Abbreviations such as "p. " get a LaTeX non-breaking space.
        LATEX -> "\\cite[${locator.replace(". ", ".~")}]{$key}"
        BARE -> "$key, $locator"
    }

    companion object {
        /** The form currently in effect. */
        val current: CitationKeyForm
            get() = AppPrefs.citationKeyForm

        /**
         * Stores [form], reporting a change through [Analytics].
         */
        fun choose(form: CitationKeyForm) {
            // Reselecting the current form reports nothing; the reported value is the lowercase
            // enum name, so renaming an entry changes it.
            if (form != current) {
                Analytics.settingChanged(
                    Analytics.Setting.CITATION_KEY_FORM,
                    form.name.lowercase(),
                )
            }
            // Stored even when the form is unchanged.
            AppPrefs.updateCitationKeyForm(form)
        }
    }
}
