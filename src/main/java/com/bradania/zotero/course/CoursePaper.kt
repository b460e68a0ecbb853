package com.bradania.zotero.course

/**
 * One course paper, described by its own manifest.
 */
data class CoursePaper(val meta: CoursePaperMeta) {
    /**
     * This matches the fixture's folder name, since load drops manifests whose id differs.
     */
    val id: String get() = meta.id
}
