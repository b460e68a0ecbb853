package com.bradania.zotero.library

import com.bradania.zotero.text.CjkText
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Cross-paper annotation listing and search, pure logic.
 *
 * An omitted scope (null) means all papers.
 */
internal object CrossPaperScope {
    /**
     * A collection tree flattened depth-first into display order, each row carrying its
     * 'depth' -- deeper collections listed immediately under their parent, siblings sorted
     * by name.
     *
     * 'parentId' only nests when that parent is itself in 'folders' (a subcollection whose
     * parent is missing is orphaned to the top level instead of disappearing from the tree),
     * and depths aren't capped.
     */
    fun collectionTree(folders: List<ZoteroClient.RemoteFolder>): List<CollectionRow> {
        val idSet = folders.mapTo(HashSet()) { it.id }
        // A folder whose parent is absent from the list, or is the folder itself, gets key null.
        // It is then listed as a root alongside the real roots.
        val childrenByParent = folders.groupBy { folder ->
            folder.parentId?.takeIf { it in idSet && it != folder.id }
        }
        val rows = ArrayList<CollectionRow>(folders.size)
        val emitted = HashSet<String>()
        fun walk(parentId: String?, depth: Int) {
            // Names compare lowercased, and the stable sort keeps input order for names that match
            // after lowercasing.
            val children = childrenByParent[parentId].orEmpty().sortedBy { it.name.lowercase() }
            for (folder in children) {
                // A parent cycle or a duplicated id would otherwise recurse without end.
                if (!emitted.add(folder.id)) continue
                rows += CollectionRow(folder.id, folder.name, depth)
                walk(folder.id, depth + 1)
            }
        }
        walk(null, 0)
        // Anything whose entire parentId chain ran through a cycle (so neither member has
        // 'parentId == null' and the walk above never reaches either) is still orphaned from
        // the roots -- list it at top level rather than dropping it.
        for (folder in folders.filter { it.id !in emitted }.sortedBy { it.name.lowercase() }) {
            // Checked again because walking an earlier leftover may already have emitted later
            // ones. For example, in an A-B parent cycle, walking A emits B at depth 1.
            if (emitted.add(folder.id)) {
                rows += CollectionRow(folder.id, folder.name, 0)
                walk(folder.id, 1)
            }
        }
        return rows
    }

    /**
     * Derive the scope for picking `collectionId` -- the memberships of it and all of its
     * subcollections, resolved to the file ids of the member documents.
     */
    fun of(
        collectionId: String,
        folders: List<ZoteroClient.RemoteFolder>,
        memberships: Map<String, Set<String>>,
        documents: List<ZoteroClient.RemoteDocument>,
    ): AnnotationScope {
        // Grouped by raw parentId here; the visited set below is what stops cycles.
        val childrenByParent = folders.groupBy { it.parentId }
        val descendants = HashSet<String>()
        val queue = mutableListOf(collectionId)
        while (queue.isNotEmpty()) {
            // Taking from the end makes this a stack. Order doesn't matter because only the set is
            // kept.
            val current = queue.removeAt(queue.lastIndex)
            // collectionId itself is always included, even when it is not in folders.
            if (descendants.add(current)) {
                for (child in childrenByParent[current].orEmpty()) queue.add(child.id)
            }
        }
        val itemIds = descendants.flatMapTo(HashSet()) { memberships[it].orEmpty() }
        // Documents with a null fileId add nothing here, but their item ids remain in itemIds.
        val fileIds = documents.asSequence()
            .filter { it.id in itemIds }
            .mapNotNullTo(HashSet()) { it.fileId }
        return AnnotationScope(fileIds = fileIds, documentIds = itemIds)
    }

    /**
     * A null sortIndex sorts as "", ahead of any non-empty index on the same page.
     */
    fun listed(
        rows: List<ZoteroAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
    ): List<ZoteroAnnotationRow> =
        shown(rows, hasLocalAnnotations, scope)
            .sortedWith(compareBy({ it.fileId }, { it.page }, { it.sortIndex ?: "" }))

    /**
     * Case-insensitive AND of every word over the row's text and comment, with spaces
     * collapsed by 'CjkText'. Runs in memory over the same rows 'listed' does.
     */
    fun search(
        rows: List<ZoteroAnnotationRow>,
        query: String,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope? = null,
        limit: Int = 200,
    ): List<ZoteroAnnotationRow> {
        val words = words(query)
        // An empty or punctuation-only query such as "* ()" yields no rows, not every row.
        if (words.isEmpty()) return emptyList()
        // Sorting happens before take, so limit keeps the first rows in file and page order, not
        // the first matches found.
        return shown(rows, hasLocalAnnotations, scope)
            .filter { row ->
                val haystack = CjkText.collapseSpaces(
                    "${row.text.orEmpty()}\n${row.comment.orEmpty()}",
                ).lowercase()
                // This is a plain substring test, so "rat" matches "ratio".
                words.all { haystack.contains(it) }
            }
            .sortedWith(compareBy({ it.fileId }, { it.page }, { it.sortIndex ?: "" }))
            .take(limit)
    }

    /**
     * Splits the query on whitespace, strips quote, star and parenthesis characters from
     * each word, lowercases it and drops empty words.
     */
    fun words(query: String): List<String> =
        query.split(Regex("\\s+"))
            .map { it.trim('"', '*', '(', ')').lowercase() }
            .filter { it.isNotEmpty() }

    // Rows in scope whose paper has no local annotations; the check runs once per file.
    private fun shown(
        rows: List<ZoteroAnnotationRow>,
        hasLocalAnnotations: (String) -> Boolean,
        scope: AnnotationScope?,
    ): List<ZoteroAnnotationRow> {
        // Scope is checked first, so out-of-scope files never reach hasLocalAnnotations. The cache
        // holds it to one call per distinct fileId.
        val local = HashMap<String, Boolean>()
        return rows.filter { row ->
            (scope == null || row.fileId in scope.fileIds) &&
                !local.getOrPut(row.fileId) { hasLocalAnnotations(row.fileId) }
        }
    }
}
