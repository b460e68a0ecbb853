package com.bradania.zotero.reading

/** A page's measured profile.
 *
 * [bodyLines]/[captionLines]/[entryLines] are what the page held; [columns] is how it was set;
 * [textFrame] is where the body was poured (null where nothing was); and [kind] is the role the
 * page's content wore. */
data class PageProfile(
    val pageIndex: Int,
    val kind: PageKind,
    val bodyLines: Int,
    val captionLines: Int,
    val entryLines: Int,
    val textFrame: Box?,
    val columns: Int,
)
