package com.bradania.zotero.zotero

import com.bradania.zotero.ink.ZoteroInkTransport
import org.json.JSONArray
import org.json.JSONObject

class ZoteroClient {
    companion object {
        // Attachment keys that carry ink: those a sidecar points at, plus any attachment with child items.
        internal fun markedAttachmentKeys(attachments: List<ItemResponse>): Set<String> {
            val marked = attachments.mapNotNullTo(HashSet()) { ZoteroInkTransport.sidecarAttachmentKey(it) }
            for (sidecar in attachments) {
                // A missing childCount counts as zero.
                if ((sidecar.childCount ?: 0) > 0) marked.add(sidecar.key)
            }
            return marked
        }

        private fun List<ItemResponse>.markedFirst(marked: Set<String>): List<ItemResponse> =
            filter { it.key in marked } + filterNot { it.key in marked }

        // Items without a date go last.
        private fun List<ItemResponse>.oldestFirst(): List<ItemResponse> =
            sortedWith(compareBy<ItemResponse, String?>(nullsLast(naturalOrder<String>())) { it.dateAdded })

        // The first PDF attachment found for each parent item.
        internal fun pdfByParent(attachments: List<ItemResponse>): Map<String, ItemResponse> {
            val pdfsByParent = HashMap<String, ItemResponse>()
            for (attachment in pdfAttachments(attachments)) {
                val parent = attachment.parentItem ?: continue
                // putIfAbsent keeps the first PDF, so the order of the input list decides which
                // PDF a parent gets. Attachments with no parentItem are skipped.
                pdfsByParent.putIfAbsent(parent, attachment)
            }
            return pdfsByParent
        }

        internal fun buildListing(
            top: List<ItemResponse>,
            attachments: List<ItemResponse>,
            groupId: String?,
            totalResults: Int,
        ): LibraryListing {
            val pdfsByParent = pdfByParent(attachments)
            // Collections keep the order they first appear in, and each set holds a document id
            // once, in the order it was added.
            val linksByCollection = LinkedHashMap<String, MutableSet<String>>()
            val documents = ArrayList<RemoteDocument>(top.size)
            val seenKeys = HashSet<String>(top.size)
            for (item in top) {
                // Only the first occurrence of a key is mapped.
                if (seenKeys.add(item.key)) {
                    // A key counts as seen even when mapping returns null, so a later duplicate of
                    // a note or non-PDF attachment is not tried again.
                    mapDocument(item, pdfsByParent[item.key], groupId)?.let { doc ->
                        documents.add(doc)
                        doc.collections.forEach { collectionKey ->
                            linksByCollection.getOrPut(collectionKey) { linkedSetOf() }.add(doc.id)
                        }
                    }
                }
            }
            return LibraryListing(documents, linksByCollection, totalResults)
        }

        // Trashed children of trashed parents are not listed on their own.
        internal fun trashListing(
            trash: List<ItemResponse>,
            liveAttachments: List<ItemResponse>,
            groupId: String?,
        ): List<RemoteDocument> {
            val trashedKeys = trash.mapTo(HashSet()) { it.key }
            // Keeps items with no parent or with a live parent. For a trashed parent with a
            // trashed PDF child, only the parent is a row, and the child can still become its PDF.
            val rowLevel = trash.filter { it.parentItem == null || it.parentItem !in trashedKeys }
            // Trashed attachments come before live ones, so pdfByParent's putIfAbsent picks a
            // trashed PDF over a live one for the same parent. The total is not used for trash, so
            // it is 0.
            return buildListing(rowLevel, trash + liveAttachments, groupId, totalResults = 0).documents
        }

        internal fun mapDocument(
            item: ItemResponse,
            pdf: ItemResponse?,
            groupId: String?,
        ): RemoteDocument? {
            val data = item.data
            // Types are compared in lowercase, so "Note" and "Annotation" are dropped too.
            val type = item.itemType.lowercase()
            if (type == "note" || type == "annotation") return null
            val collectionKeys = data.optJSONArray("collections")
                ?.let { collections -> List(collections.length()) { collections.optString(it).takeIf(String::isNotEmpty) }.filterNotNull() }
                .orEmpty()
            val doi = normalizedDoi(data.optString("DOI").takeIf(String::isNotEmpty))
            val extra = data.optString("extra").takeIf(String::isNotEmpty)
            val url = data.optString("url").takeIf(String::isNotEmpty)
            // arxivId gets the raw DOI, not the normalized one.
            val arxiv = arxivId(extra, url, data.optString("DOI").takeIf(String::isNotEmpty))
            val year = publicationYear(data.optString("date").takeIf(String::isNotEmpty))
            // A standalone PDF attachment is listed as its own document.
            if (type == "attachment") {
                // Attachments that are not PDFs are not listed.
                if (!item.isImportedPdf && !item.isLinkedPdf) return null
                return RemoteDocument(
                    id = item.key,
                    title = data.optString("title").takeIf(String::isNotEmpty) ?: item.filename ?: linkedFileName(item.path) ?: "PDF",
                    year = year,
                    authors = "",
                    authorList = emptyList(),
                    publicationTitle = null,
                    dateAdded = item.dateAdded,
                    dateModified = item.dateModified,
                    tagNames = item.tagNames,
                    doi = doi,
                    arxiv = arxiv,
                    attachmentKey = item.key,
                    attachmentMd5 = item.md5,
                    attachmentFilename = item.filename,
                    collections = collectionKeys,
                    libraryKey = groupId,
                    itemType = "attachment",
                    version = item.version,
                    linkMode = item.linkMode,
                    linkedPdfPath = item.path?.takeIf { item.isLinkedPdf },
                    attachmentMtime = item.mtime,
                    attachmentHasEnclosure = item.hasEnclosure,
                )
            }
            val creators = data.optJSONArray("creators")
            val authorList = authorNames(creators)
            val extraFields = ZoteroExtraField(data.optString("extra").takeIf(String::isNotEmpty))
            return RemoteDocument(
                id = item.key,
                title = data.optString("title").takeIf(String::isNotEmpty) ?: "(No Title)",
                year = year,
                authors = authorList.joinToString(separator = "; "),
                authorList = authorList,
                publicationTitle = data.optString("publicationTitle").takeIf(String::isNotEmpty),
                dateAdded = item.dateAdded,
                dateModified = item.dateModified,
                tagNames = item.tagNames,
                doi = doi,
                arxiv = arxiv,
                attachmentKey = pdf?.key,
                attachmentMd5 = pdf?.md5,
                attachmentFilename = pdf?.filename,
                collections = collectionKeys,
                libraryKey = groupId,
                itemType = item.itemType.ifEmpty { "document" },
                version = item.version,
                linkMode = pdf?.linkMode,
                linkedPdfPath = pdf?.takeIf { it.isLinkedPdf }?.path,
                attachmentMtime = pdf?.mtime,
                attachmentHasEnclosure = pdf?.hasEnclosure,
                citationCount = extraFields.citationCount?.count,
                citationCountSource = extraFields.citationCount?.source,
                readStatus = extraFields.readStatus,
            )
        }

        /**
         * Top-level items always show. Child items show only if they are PDF attachments.
         */
        internal fun showsInCatalog(item: ItemResponse): Boolean = item.parentItem == null ||
            (item.itemType.equals("attachment", ignoreCase = true) && (item.isImportedPdf || item.isLinkedPdf))

        // The last non-blank path segment of an `attachments:` relative path.
        fun linkedFileName(path: String?): String? =
            path?.removePrefix("attachments:")
                ?.split('/', '\\')
                ?.lastOrNull(String::isNotBlank)

        // Prefers creators of type "author"; falls back to all creators when there are none.
        internal fun authorNames(creators: JSONArray?): List<String> {
            val items = if (creators == null) emptyList() else List(creators.length()) { creators.optJSONObject(it) }
                .filterNotNull()
            // Only when no creator is typed "author" are all creators used.
            val authors = items.filter { it.optString("creatorType") == "author" }.ifEmpty { items }
            // Creators with no name, lastName or firstName are dropped, so the list can be shorter
            // than the creators array.
            return authors.map(::creatorDisplayName).filter(String::isNotEmpty)
        }

        /**
         * The creator's single-field name when set; otherwise "Last, First" when both halves are
         * known, else whichever half exists.
         */
        private fun creatorDisplayName(creator: JSONObject): String {
            creator.optString("name").takeIf { it.isNotEmpty() }?.let { return it }
            val last = creator.optString("lastName")
            val first = creator.optString("firstName")
            return when {
                last.isNotEmpty() && first.isNotEmpty() -> "$last, $first"
                last.isNotEmpty() -> last
                else -> first
            }
        }

        /**
         * Author names → Zotero creators JSON. "Last, First" and "First Last" split into
         * firstName/lastName; a single token becomes a single-field name.
         */
        internal fun creatorsJson(names: List<String>): JSONArray {
            val creators = JSONArray()
            for (entry in names) {
                val name = entry.trim()
                if (name.isEmpty()) continue
                val creator = JSONObject().put("creatorType", "author")
                // limit = 2 splits only at the first comma: "Doe, John, Jr." gives lastName "Doe"
                // and firstName "John, Jr.".
                val split = name.split(",", limit = 2).map(String::trim)
                when {
                    split.size == 2 && split[0].isNotEmpty() && split[1].isNotEmpty() ->
                        creator.put("firstName", split[1]).put("lastName", split[0])
                    else -> {
                        val tokens = name.split(Regex("\\s+")).filter(String::isNotEmpty)
                        if (tokens.size >= 2) {
                            // All tokens but the last form the first name: "Ada King Byron" gives
                            // firstName "Ada King" and lastName "Byron".
                            creator.put("firstName", tokens.dropLast(1).joinToString(" ")).put("lastName", tokens.last())
                        } else {
                            // A single token such as "Plato" is stored as a single-field name.
                            creator.put("name", name)
                        }
                    }
                }
                creators.put(creator)
            }
            return creators
        }

        /**
         * The parent item type for a standalone PDF: an arXiv id makes a preprint unless a
         * non-arXiv DOI is also given (arXiv DOIs start with 10.48550/arXiv.), any other DOI makes
         * a journal article, and no identifier a plain document.
         */
        internal fun parentItemType(meta: PdfAddMetadata): String {
            val doi = meta.doi?.trim()?.takeIf { it.isNotEmpty() }
            val arxiv = meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }
            return when {
                // The arXiv DOI prefix is checked case-insensitively. A DOI with any other prefix
                // outranks the arXiv id and makes a journal article.
                arxiv != null && (doi == null || doi.lowercase().startsWith("10.48550/arxiv.")) -> "preprint"
                doi != null -> "journalArticle"
                else -> "document"
            }
        }

        internal fun parentItemWrite(meta: PdfAddMetadata, title: String): JSONObject {
            val itemType = parentItemType(meta)
            val write = baseWrite(itemType, meta, title)
            val doi = meta.doi?.trim()?.takeIf { it.isNotEmpty() }
            val arxiv = meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }
            // A "document" gets neither DOI nor arXiv fields.
            when (itemType) {
                "journalArticle" -> if (doi != null) write.put("DOI", doi)
                "preprint" -> {
                    if (doi != null) write.put("DOI", doi)
                    if (arxiv != null) {
                        // parentItemType gives "preprint" only when arxiv is non-blank, so this
                        // branch always runs for preprints.
                        write.put("url", arxivUrl(arxiv))
                        write.put("repository", "arXiv")
                        write.put("archiveID", "arXiv:$arxiv")
                    }
                }
            }
            return write
        }
    }
}
