/*
 * Maps each piece of the PDF-location dialog's text to its string resource id, so the words are
 * only resolved to text where a Context is available. The JvmName annotation fixes the JVM class
 * name that holds this file's top-level function.
 */
@file:JvmName("PdfWhereaboutsRequestKt")

package com.bradania.zotero.library

import androidx.annotation.StringRes

import com.bradania.zotero.R

/** The string resource for each piece of the PDF-location dialog's text. */
@StringRes
internal fun pdfWhereaboutsRes(words: PdfWhereabouts.Words): Int = when (words) {
    // The when has no else branch, so every Words value needs a line here, and a new value stops
    // compilation until it is mapped.
    PdfWhereabouts.Words.TITLE -> R.string.library_where_title
    PdfWhereabouts.Words.WEBDAV -> R.string.library_where_webdav
    PdfWhereabouts.Words.WEBDAV_DETAIL -> R.string.library_where_webdav_detail
    PdfWhereabouts.Words.DESKTOP -> R.string.library_where_desktop
    PdfWhereabouts.Words.DESKTOP_DETAIL -> R.string.library_where_desktop_detail
    PdfWhereabouts.Words.OPEN_LOCAL -> R.string.library_where_open_local
    PdfWhereabouts.Words.OPEN_LOCAL_DETAIL -> R.string.library_where_open_local_detail
    PdfWhereabouts.Words.ATTACH_DESKTOP -> R.string.library_where_attach_desktop
    PdfWhereabouts.Words.ATTACH_DESKTOP_DETAIL -> R.string.library_where_attach_desktop_detail
    PdfWhereabouts.Words.LATER -> R.string.library_where_later
}
