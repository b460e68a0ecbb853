@file:JvmName("CitationStylePreferenceKt")

package com.bradania.zotero.cite

import com.bradania.zotero.cite.styles.CiteRecord
import com.bradania.zotero.cite.styles.CiteRequest

/** The fields a record carries, converted to the citation module's record type. */
fun BibRecord.citeRecord() = CiteRecord(
    title = title,
    authors = authors.map { CiteRecord.Author(it.family, it.given) },
    year = year,
    month = month,
    type = type,
    source = source,
    volume = volume,
    issue = issue,
    pages = pages,
    publisher = publisher,
    city = city,
    institution = institution,
    edition = edition,
    series = series,
    editors = editors.map { CiteRecord.Author(it.family, it.given) },
    doi = doi,
    arxiv = arxiv,
    isbn = isbn,
    url = url,
    local = local,
)

/** Builds the citation request for this paper from its record and key. */
fun CitedPaper.citeRequest(): CiteRequest {
    // The record is built once and used for both the key and the request.
    val record = BibRecord.of(this)
    return citeRequest(record, CitationKeys.keyFor(record))
}

/**
 * The same request over a record already in hand and its key already computed. A local paper has
 * no item key.
 */
fun CitedPaper.citeRequest(record: BibRecord, localKey: String): CiteRequest = CiteRequest(
    id = if (isLocal) null else documentId,
    groupId = groupId,
    record = record.citeRecord(),
    localKey = localKey,
)
