package com.bradania.zotero.settings

import com.bradania.zotero.ui.LicensedModels

/** One open-source component, with its licence, link and the assets it covers. */
internal class LicensedComponent(
    val name: String,
    val license: String,
    val url: String,
    val assets: List<String>,
) {
    /**
     * Builds a component from a licence-catalogue entry; the entry's files become [assets].
     */
    constructor(entry: LicensedModels.Entry) :
        this(entry.name, entry.license, entry.url, entry.files)
}
