package com.bradania.zotero.filesync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.bradania.zotero.linked.DirectoryLister
import com.bradania.zotero.zotero.ZoteroClient
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SAF (folder) backend of [LinkedFolderAccess]: reads from a picked folder through
 * its persisted tree grant, and from single picked files through their own grants.
 *
 * It adopts the grant when a folder is chosen, stats and opens files under it, and
 * reports `hasGrant` from `contentResolver.persistedUriPermissions`. It also works out
 * a chosen file's path under the folder.
 */
class LinkedFolderSaf(context: Context) : LinkedFolderAccess {

    /**
     * Keeping the application context stops the cached folders from holding on to a caller's
     * activity.
     */
    private val app: Context = context.applicationContext

    /** A [SafFolder] per base, kept across calls. */
    private val folders = HashMap<String, SafFolder>()

    /**
     * Both the lookup and the creation run under the map's lock. Concurrent callers therefore
     * share one SafFolder per base string.
     */
    private fun folder(base: String): SafFolder = synchronized(folders) {
        folders.getOrPut(base) {
            val uri = Uri.parse(base)
            SafFolder(ResolverTree(app, uri))
        }
    }

    override fun lister(base: String): DirectoryLister {
        // Refuse rather than scan silently empty if the grant is gone.
        val folder = folder(base)
        folder.requireGrant()
        return folder
    }

    override fun stat(base: String, path: String): LinkedFileStat? = folder(base).stat(path)

    @Throws(FileNotFoundException::class)
    override fun open(base: String, path: String): InputStream = folder(base).open(path)

    override fun refresh(base: String) {
        // The lock covers only the lookup. forget runs outside it, and a base never seen creates
        // nothing.
        synchronized(folders) { folders[base] }?.forget()
    }

    override fun statFile(ref: String): LinkedFileStat? {
        val uri = Uri.parse(ref)
        // Refuse without the grant, as openFile does.
        if (!hasFileGrant(app, ref)) {
            // A lost grant throws rather than returning null, so callers can tell it apart from a
            // missing file or a folder.
            throw SecurityException("the file can no longer be read")
        }
        // The indexes 0, 1 and 2 follow the order of FILE_COLUMNS. A provider that returns no
        // cursor gives null.
        return app.contentResolver.query(uri, FILE_COLUMNS, null, null, null)?.use { row ->
            if (!row.moveToFirst()) {
                null
            } else if (row.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                // A folder is not a file.
                null
            } else {
                LinkedFileStat(row.getLong(0), row.getLong(1))
            }
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(ref: String): InputStream {
        if (!hasFileGrant(app, ref)) {
            throw SecurityException("the file can no longer be read")
        }
        // A null stream becomes the declared FileNotFoundException.
        return app.contentResolver.openInputStream(Uri.parse(ref))
            ?: throw FileNotFoundException("the provider gave no stream")
    }

    override fun releaseFile(ref: String) {
        // Releasing a grant that is not held throws. Releasing is best effort, so that is ignored.
        runCatching {
            app.contentResolver.releasePersistableUriPermission(
                Uri.parse(ref),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    companion object {
        /** The fields read per adopted file: size, modification time and MIME type. */
        private val FILE_COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )

        /**
         * Keep read access to a freshly chosen tree and make it the active base.
         */
        fun adopt(context: Context, userId: String, tree: Uri) {
            // A pick that offers no persistable grant makes the take throw. The base is chosen
            // either way, and hasGrant reports whether read access was kept.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            LinkedFiles.chooseBase(context, userId, tree.toString())
        }

        /** The display name of the root folder of the tree [base], or null when it
         *  cannot be read or is empty. */
        fun displayName(context: Context, base: String): String? = runCatching {
            val root = Uri.parse(base)
            val rootDoc = DocumentsContract.buildDocumentUriUsingTree(
                root,
                DocumentsContract.getTreeDocumentId(root),
            )
            context.contentResolver.query(
                rootDoc,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null,
            )?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        }.getOrNull()?.takeIf { it.isNotEmpty() }

        /** Where [picked] sits relative to the tree [base]: [Placed.Inside] with its
         *  slash-joined relative path, [Placed.Outside] when it is elsewhere, on another
         *  provider authority, or cannot be mapped, and [Placed.NoPermission] when the
         *  base's read grant is gone. */
        fun pathUnder(context: Context, base: String, picked: Uri): Placed {
            // Without the grant nothing under the base can be read.
            if (!hasGrant(context, base)) return Placed.NoPermission
            val root = Uri.parse(base)
            // Document ids of different providers cannot be compared.
            if (picked.authority != root.authority) return Placed.Outside
            val rootId = runCatching { DocumentsContract.getTreeDocumentId(root) }.getOrNull()
                ?: return Placed.Outside
            val docId = runCatching { DocumentsContract.getDocumentId(picked) }.getOrNull()
                ?: return Placed.Outside
            // Ask the provider for the route from the root first, rather than assuming
            // the ids have a shape.
            val segments = try {
                DocumentsContract.findDocumentPath(
                    context.contentResolver,
                    DocumentsContract.buildDocumentUriUsingTree(root, docId),
                )?.path
            } catch (e: SecurityException) {
                // An unreadable document counts as an outside pick.
                return Placed.Outside
            } catch (e: Exception) {
                // Other failures are not final. Parsing the ids still gets a chance below.
                null
            }
            // Without a provider route, fall back to reading the ids themselves.
            val relative = if (segments != null) {
                namesAlong(segments, rootId) { id -> documentName(context, root, id) }
            } else {
                pathFromIds(rootId, docId)
            }
            return if (relative != null) Placed.Inside(relative) else Placed.Outside
        }

        /**
         * Link a picker selection for [doc]: by its path when the pick sits under the
         * active base, otherwise by adopting the file itself.
         */
        suspend fun locate(
            context: Context,
            userId: String,
            doc: ZoteroClient.RemoteDocument,
            picked: Uri,
            others: List<String>,
        ): Located = withContext(Dispatchers.IO) {
            // A document without a file id is refused before any grant is taken.
            val fileId = doc.fileId ?: return@withContext Located.Unusable
            val base = LinkedFiles.base(context, userId)
            // placed is null when there is no active base.
            val placed = base?.let { pathUnder(context, it, picked) }
            if (base != null && placed is Placed.Inside) {
                // A null rule means no rule was made, so coversOthers is false.
                val rule = LinkedFiles.locate(context, userId, fileId, doc.linkedPath, placed.path)
                return@withContext Located.Linked(
                    coversOthers = rule != null && LinkedFiles.coveredBy(rule, others) > 0,
                )
            }
            // Outside an active base: link the picked file on its own.
            if (adoptFile(context, userId, fileId, picked)) Located.LinkedOne else Located.Unusable
        }

        /**
         * The slash-joined names of the [ids] that follow [rootId]. [nameOf] names one
         * id (null where the provider cannot). Null when [rootId] is missing, nothing
         * follows it, or any id cannot be named: a partial route is no route.
         */
        internal fun namesAlong(
            ids: List<String>,
            rootId: String,
            nameOf: (String) -> String?,
        ): String? {
            // Only ids after the first match of rootId count. For [a, root, b, c] the names of b
            // and c are joined as "b/c".
            val tail = ids.indexOf(rootId)
                .takeIf { it >= 0 }
                ?.let { ids.drop(it + 1) }
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            // map is inline, so this return leaves namesAlong at the first id that has no name.
            val names = tail.map { nameOf(it) ?: return null }
            return names.joinToString("/")
        }

        /**
         * Strip [rootId] from [documentId] where the ids show containment by prefix:
         * a root ending in `:` is a plain prefix, any other root must be followed by
         * `/`. Null when [documentId] is not under [rootId] or nothing remains.
         */
        internal fun pathFromIds(rootId: String, documentId: String): String? {
            val rest = when {
                // A root ending in ":" is a plain prefix: root "x:" and id "x:Papers/a.pdf" leave
                // "Papers/a.pdf".
                rootId.endsWith(":") && documentId.startsWith(rootId) -> documentId.removePrefix(rootId)
                // Any other root needs the "/": root "x:Papers" and id "x:Papers/a.pdf" leave
                // "a.pdf". The root itself and "x:Papers2" return null.
                documentId.startsWith("$rootId/") -> documentId.removePrefix("$rootId/")
                else -> return null
            }
            // Trimming drops stray leading or trailing slashes. An empty rest means the pick is
            // the root itself, which is no file path.
            return rest.trim('/').takeIf { it.isNotEmpty() }
        }

        private fun documentName(context: Context, tree: Uri, documentId: String): String? = runCatching {
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
            context.contentResolver.query(
                uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
            )?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        }.getOrNull()?.takeIf { it.isNotEmpty() }

        /** True when this app still holds the persisted read grant for [base]. */
        fun hasGrant(context: Context, base: String): Boolean =
            context.contentResolver.persistedUriPermissions.any {
                // Matching is on the exact URI string, so the base must be stored in the form the
                // grant was taken with.
                it.uri.toString() == base && it.isReadPermission
            }

        /** True when this app's persisted read grants include [ref] itself (an adopted
         *  file) or a folder containing it (a tree grant). */
        fun hasFileGrant(context: Context, ref: String): Boolean {
            // A ref that is not a document URI has no id. Only an exact grant can then match it.
            val docId = runCatching { DocumentsContract.getDocumentId(Uri.parse(ref)) }.getOrNull()
            val authority = Uri.parse(ref).authority
            return context.contentResolver.persistedUriPermissions.any { perm ->
                if (!perm.isReadPermission) return@any false
                if (perm.uri.toString() == ref) return@any true
                // A granted tree covers a doc when the doc id is the tree's own id or lies
                // under it (after `/`, or directly after a root ending in `:`). The
                // authority must match too, else a grant from another provider could cover
                // same-shaped ids.
                if (docId == null || perm.uri.authority != authority) return@any false
                val treeDoc = runCatching { DocumentsContract.getTreeDocumentId(perm.uri) }.getOrNull() ?: return@any false
                // The separator keeps sibling names apart. Tree "x:Papers" covers "x:Papers" and
                // "x:Papers/a.pdf" but not "x:Papers2/a.pdf". A tree "x:" covers every "x:…" id.
                val prefix = if (treeDoc.endsWith(":")) treeDoc else "$treeDoc/"
                docId == treeDoc || docId.startsWith(prefix)
            }
        }

        /** Take a persisted read grant on a picked file and link it as [fileId]'s own
         *  file. True only when read access is actually held. */
        fun adoptFile(context: Context, userId: String, fileId: String, picked: Uri): Boolean {
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    picked,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // Checking the held grants, not the outcome of the take, lets a file also count when a
            // tree grant already covers it. A silently failed take returns false before anything
            // is linked.
            if (!hasFileGrant(context, picked.toString())) return false
            LinkedFiles.linkOneFile(context, userId, fileId, picked.toString())
            return true
        }
    }

    /** What came of a picked file in [Companion.locate]. */
    sealed class Located {
        /** The pick was linked by its path under the base; [coversOthers] when the
         *  resulting rule also covers some of the other files. */
        class Linked(val coversOthers: Boolean) : Located()
        /** The picked file alone is now linked. */
        data object LinkedOne : Located()
        /** The pick could not be linked. */
        data object Unusable : Located()
    }

    sealed class Placed {
        class Inside(val path: String) : Placed() {
            // The path stays out of the string form.
            override fun toString(): String = "Inside"
        }
        data object Outside : Placed()
        /** The base's read grant is gone: the user must grant it again. */
        data object NoPermission : Placed()
    }
}
