package com.bradania.zotero.filesync

import android.content.Context
import com.bradania.zotero.linked.LinkedPathResolver
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LinkedFiles {
    class Copied(
        val path: String?,
        val stat: LinkedFileStat?,
        val via: Analytics.LinkedVia,
    ) {
        /**
         * Prints only the route, keeping the path and stat out of logs.
         */
        override fun toString() = "Copied(${via.wire})"
    }

    /** Where the source lives: a single file linked by hand, or a path under a chosen base folder. */
    sealed class Source {
        class OneFile(val ref: String) : Source()
        class UnderBase(val base: String, val path: String) : Source()

        /**
         * Null for a single-file link.
         */
        val pathUnderBase: String? get() = (this as? UnderBase)?.path

        fun stat(access: LinkedFolderAccess): LinkedFileStat? = when (this) {
            is OneFile -> access.statFile(ref)
            is UnderBase -> access.stat(base, path)
        }

        @Throws(FileNotFoundException::class)
        fun open(access: LinkedFolderAccess): InputStream = when (this) {
            is OneFile -> access.openFile(ref)
            is UnderBase -> access.open(base, path)
        }
    }

    /** The folder access in use; null when there is none. */
    @Volatile
    var access: LinkedFolderAccess? = null

    /**
     * Copies one linked PDF to [target], written atomically.
     */
    suspend fun copy(
        context: Context,
        userId: String,
        fileId: String,
        linkedPath: String,
        target: File,
    ): Copied = withContext(Dispatchers.IO) {
        val name = ZoteroClient.linkedFileName(linkedPath)
        val store = LinkedFilesStore(context, userId)
        // With no folder access, nothing is looked up and the copy fails as NO_BASE.
        val access = this@LinkedFiles.access ?: fail(LinkedFileException.Kind.NO_BASE, name, fileId)
        try {
            val (source, via) = find(access, store, fileId, linkedPath, name)
            // Stat is taken before the write, so a change made while copying shows up as changed later.
            val stat = source.stat(access)
            write(access, source, target, name, fileId)
            Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, via)
            DiagnosticLog.record("linked", "copied · via=${via.wire} file=$fileId")
            Copied(source.pathUnderBase, stat, via)
        } catch (_: SecurityException) {
            fail(LinkedFileException.Kind.NO_PERMISSION, name, fileId)
        }
    }

    /**
     * Is the local copy behind the linked file it was made from?
     *
     * The copy counts as current only when the linked file's size and modification time both match
     * the values recorded in [known]; a missing record or a missing file counts as changed.
     *
     * A file located by hand at another path under the base also counts as changed.
     */
    fun changed(context: Context, userId: String, known: SyncCatalog.Entry?): Boolean {
        val access = this.access ?: return false
        // With no record there is nothing to compare against, so this reports changed.
        if (known == null) return true
        val store = LinkedFilesStore(context, userId)

        val linked = store.fileLink(known.fileId)
        // Located by hand somewhere else than the linked path: the copy no longer matches.
        if (linked == null && handLinkedElsewhere(access, store, known)) return true
        // A single-file link takes precedence over the base. With neither a link nor both a base
        // and a linked path, this reports unchanged.
        val source = linked?.let { Source.OneFile(it) }
            ?: known.linkedPath?.let { store.base?.let { base -> Source.UnderBase(base, it) } }
            ?: return false
        val stat = try {
            source.stat(access)
        } catch (_: Exception) {
            // Unreadable: treated as unchanged.
            return false
        }
        // The source no longer exists, so the copy counts as changed.
        if (stat == null) return true

        // Size and modification time must both match the recorded values for the copy to count as
        // current.
        if (stat.size != known.linkedSize) return true
        return stat.mtimeMs != known.linkedMtime
    }

    /** True when this file was located by hand at a path other than its linked path, and that path exists. */
    private fun handLinkedElsewhere(
        access: LinkedFolderAccess,
        store: LinkedFilesStore,
        entry: SyncCatalog.Entry,
    ): Boolean {
        // A manual location equal to the linked path is not "elsewhere".
        val manual = store.manual(entry.fileId)?.takeIf { it != entry.linkedPath } ?: return false
        val base = store.base ?: return false
        // A location that can't be read counts as absent.
        return try {
            access.stat(base, manual) != null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Deletes the local copy and clears the linked-file record kept for it.
     */
    fun forgetCopy(context: Context, userId: String, fileId: String, copy: File) {
        // The record is cleared whether or not the delete succeeds.
        copy.delete()
        val catalog = SyncCatalog(context, userId)
        catalog.entry(fileId)
            ?.copy(linkedPath = null, linkedSize = null, linkedMtime = null)
            ?.let(catalog::record)
        DiagnosticLog.record("linked", "dropped the copy for the file linked now file=$fileId")
    }

    fun base(context: Context, userId: String): String? = LinkedFilesStore(context, userId).base
    /**
     * Requires folder access as well as a stored base.
     */
    fun hasBase(context: Context, userId: String): Boolean =
        access != null && base(context, userId) != null

    /**
     * Whether there is anywhere to look for this file: a chosen base folder, or a single file
     * linked by hand.
     */
    fun hasSomewhereToLook(context: Context, userId: String, fileId: String?): Boolean {
        if (access == null) return false
        val store = LinkedFilesStore(context, userId)
        return store.base != null || (fileId != null && store.fileLink(fileId) != null)
    }

    fun chooseBase(context: Context, userId: String, base: String) {
        LinkedFilesStore(context, userId).base = base
        access?.refresh(base)
        Analytics.linkedFileBaseChosen(provider(base))
        // The base is set: the PDFs step is done.
        FirstStepsChecklist.notePdfsDone()
    }

    fun clearBase(context: Context, userId: String) {
        LinkedFilesStore(context, userId).base = null
    }

    /**
     * Records where the hand located a file under the base, and learns a rule from it when one
     * follows from [linkedPath]. Returns the learnt rule, or null.
     */
    fun locate(
        context: Context,
        userId: String,
        fileId: String,
        linkedPath: String?,
        located: String,
    ): LinkedPathResolver.Rule? {
        val store = LinkedFilesStore(context, userId)
        store.link(fileId, located)
        // A location under the base replaces any single-file link.
        store.unlinkFile(fileId)?.let { access?.releaseFile(it) }
        // A rule is learnt only when a linked path is known and the resolver derives one from it.
        val rule = linkedPath?.let { LinkedPathResolver.locate(it, located) }?.also(store::learn)
        store.base?.let { access?.refresh(it) }
        Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, Analytics.LinkedVia.MANUAL)
        DiagnosticLog.record(
            "linked",
            "located by hand · ${if (rule != null) "learnt a rule" else "this one only"} file=$fileId",
        )
        return rule
    }

    /**
     * Links one file to a single file on this device: the rest of the library goes on resolving
     * through the base. Re-picking the file already linked keeps its grant.
     */
    fun linkOneFile(context: Context, userId: String, fileId: String, ref: String) {
        val store = LinkedFilesStore(context, userId)
        // Releasing and relinking the same ref would drop the grant just taken, so a re-pick skips
        // the release.
        val repick = store.fileLink(fileId) == ref
        if (!repick) store.unlinkFile(fileId)?.let { access?.releaseFile(it) }
        store.linkFile(fileId, ref)
        // A single-file link replaces any location found by hand under the base.
        store.unlink(fileId)
        Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, Analytics.LinkedVia.MANUAL)
        DiagnosticLog.record("linked", "linked one file by hand file=$fileId")
    }

    /** Releases the grants held for this account's single-file links and base. */
    fun releaseGrants(context: Context, userId: String) {
        val access = access ?: return
        val store = LinkedFilesStore(context, userId)
        (store.allFileLinks() + listOfNotNull(store.base)).forEach { ref ->
            runCatching { access.releaseFile(ref) }
        }
    }

    fun coveredBy(rule: LinkedPathResolver.Rule, paths: List<String>): Int {
        // Windows paths, UNC or drive-lettered, are compared ignoring case. "C:\Papers\" covers
        // "c:\papers\a.pdf", while "/Papers/" does not cover "/papers/a.pdf".
        val windows = rule.from.startsWith("\\\\") || WIN_DRIVE.containsMatchIn(rule.from)
        return paths.count { it.startsWith(rule.from, windows) }
    }

    /** Which storage service a chosen base belongs to, judged from its authority or folder names only. */
    fun provider(base: String): Analytics.LinkedProvider {
        val trimmed = base.trim()
        if (!trimmed.startsWith("content://", true)) {
            return byFolder(trimmed) ?: Analytics.LinkedProvider.LOCAL
        }
        val afterScheme = trimmed.substring("content://".length)
        val authority = afterScheme.substringBefore('/').lowercase()
        when {
            authority.contains("dropbox") -> return Analytics.LinkedProvider.DROPBOX
            authority.startsWith("com.google.android.apps.docs") -> return Analytics.LinkedProvider.GDRIVE
            authority.contains("skydrive") || authority.contains("onedrive") ->
                return Analytics.LinkedProvider.ONEDRIVE
            authority.startsWith("com.box.") -> return Analytics.LinkedProvider.BOX
        }
        // Unknown authorities are reported as OTHER without reading folder names.
        if (authority !in LOCAL_AUTHORITIES) return Analytics.LinkedProvider.OTHER
        // Local storage names its folders in the encoded document id: decode it and read the folders.
        val docId = runCatching {
            // Form decoding turns '+' into a space, so a literal '+' is escaped first: "a+b" stays
            // "a+b". If decoding throws, the raw text is read instead.
            URLDecoder.decode(afterScheme.replace("+", "%2B"), "UTF-8")
        }.getOrDefault(afterScheme)
        return byFolder(docId) ?: Analytics.LinkedProvider.LOCAL
    }

    private fun byFolder(path: String): Analytics.LinkedProvider? {
        // ':' is a separator too, so a name after a volume prefix in a document id is read on its
        // own.
        for (segment in path.split('/', '\\', ':')) {
            val name = segment.trim().lowercase()
            if (name.isEmpty()) continue
            // The first segment that matches decides, so an outer folder wins over a nested one.
            when {
                name.contains("dropbox") -> return Analytics.LinkedProvider.DROPBOX
                name in GDRIVE_FOLDERS || name.startsWith("googledrive-") ->
                    return Analytics.LinkedProvider.GDRIVE
                name.startsWith("onedrive") -> return Analytics.LinkedProvider.ONEDRIVE
                name in ICLOUD_FOLDERS -> return Analytics.LinkedProvider.ICLOUD
                name == "box" || name == "box sync" || name.startsWith("box-") ->
                    return Analytics.LinkedProvider.BOX
            }
        }
        return null
    }

    private fun find(
        access: LinkedFolderAccess,
        store: LinkedFilesStore,
        fileId: String,
        linkedPath: String?,
        name: String?,
    ): Pair<Source, Analytics.LinkedVia> {
        val linked = store.fileLink(fileId)
        // Set when the hand-linked file could not be read. Without a base this is then reported as
        // NO_PERMISSION rather than NOT_FOUND.
        var denied = false
        if (linked != null) {
            var found: LinkedFileStat? = null
            try {
                found = access.statFile(linked)
            } catch (_: SecurityException) {
                // No permission to read the file linked by hand.
                denied = true
            }
            // A hand-linked file that exists is used without ever consulting the base.
            if (found != null) return Source.OneFile(linked) to Analytics.LinkedVia.MANUAL
        }
        // Without a base there is nowhere else to look: report why.
        fun noBase() = if (!denied) when {
            linked != null -> LinkedFileException.Kind.NOT_FOUND
            else -> LinkedFileException.Kind.NO_BASE
        } else LinkedFileException.Kind.NO_PERMISSION
        val base = store.base ?: fail(noBase(), name, fileId)

        // A location found by hand under the base comes first.
        val manual = store.manual(fileId)
        // A manual location that no longer exists falls through to the resolver. A
        // SecurityException here propagates to copy.
        if (manual != null && access.stat(base, manual) != null) {
            return Source.UnderBase(base, manual) to Analytics.LinkedVia.MANUAL
        }

        val lister = access.lister(base)
        // With no linked path, an empty string is resolved.
        return when (val resolution = LinkedPathResolver.resolve(linkedPath.orEmpty(), lister, store.rules)) {
            is LinkedPathResolver.Resolution.Found -> {
                resolution.learn?.let(store::learn)
                Source.UnderBase(base, resolution.path) to when (resolution.via) {
                    LinkedPathResolver.Via.RELATIVE -> Analytics.LinkedVia.RELATIVE
                    LinkedPathResolver.Via.LEARNED -> Analytics.LinkedVia.LEARNED
                    LinkedPathResolver.Via.SUFFIX -> Analytics.LinkedVia.SUFFIX
                }
            }
            is LinkedPathResolver.Resolution.Failed -> when (resolution.failure) {
                LinkedPathResolver.Failure.UNSAFE -> fail(LinkedFileException.Kind.UNSAFE, name, fileId)
                LinkedPathResolver.Failure.NO_BASE -> fail(LinkedFileException.Kind.NO_BASE, name, fileId)
                // Refresh the base before reporting the file missing.
                LinkedPathResolver.Failure.INVALID, LinkedPathResolver.Failure.NOT_FOUND -> {
                    // The base is refreshed before failing, so a later attempt works from a
                    // refreshed view of it.
                    access.refresh(base)
                    fail(LinkedFileException.Kind.NOT_FOUND, name, fileId)
                }
            }
        }
    }

    private fun write(access: LinkedFolderAccess, source: Source, target: File, name: String?, fileId: String) {
        // The absolute form of a file other than a root always has a parent.
        val directory = target.absoluteFile.parentFile!!
        directory.mkdirs()
        // Written to a hidden part file next to the target, then moved into place.
        val part = File(directory, ".${target.name}.${UUID.randomUUID().toString().take(8)}.part")
        try {
            try {
                // FileNotFoundException is an IOException, so a source that vanished before
                // opening is reported as UNREADABLE, not NOT_FOUND.
                source.open(access).use { input -> part.outputStream().use { input.copyTo(it, COPY_BUFFER) } }
            } catch (_: IOException) {
                fail(LinkedFileException.Kind.UNREADABLE, name, fileId)
            }
            // Only a file with the PDF header is accepted.
            if (!part.isPdf()) fail(LinkedFileException.Kind.UNREADABLE, name, fileId)
            // The part file sits in the target's own folder, so this is a same-folder rename that
            // can be atomic. A reader sees the old copy or the whole new one, never a partial
            // file.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the part file is gone and this does nothing. After a failure
            // it removes the leftover.
            part.delete()
        }
    }

    /**
     * Returns Nothing, so callers can use it after '?:' or as a branch value.
     */
    private fun fail(kind: LinkedFileException.Kind, name: String?, fileId: String): Nothing {
        Analytics.linkedFileResolved(
            when (kind) {
                LinkedFileException.Kind.NO_BASE -> Analytics.LinkedOutcome.NO_BASE
                LinkedFileException.Kind.NOT_FOUND -> Analytics.LinkedOutcome.NOT_FOUND
                LinkedFileException.Kind.UNSAFE -> Analytics.LinkedOutcome.UNSAFE
                LinkedFileException.Kind.NO_PERMISSION -> Analytics.LinkedOutcome.NO_PERMISSION
                LinkedFileException.Kind.UNREADABLE -> Analytics.LinkedOutcome.UNREADABLE
            },
        )
        // The filename stays out of the log.
        DiagnosticLog.record("linked", "not copied · ${kind.wire} file=$fileId")
        throw LinkedFileException(kind, name)
    }

    private fun File.isPdf(): Boolean {
        if (length() < 5) return false
        val magic = ByteArray(5)
        // A single read may return fewer than 5 bytes. That file is then rejected rather than read
        // again.
        val read = inputStream().use { it.read(magic) }
        // ISO-8859-1 maps each byte to one character, so the five bytes compare exactly.
        return read == 5 && String(magic, Charsets.ISO_8859_1) == "%PDF-"
    }

    private val WIN_DRIVE = Regex("""^[A-Za-z]:[\\/]""")
    private const val COPY_BUFFER = 64 * 1024

    /** Authorities of the device's local storage providers. */
    private val LOCAL_AUTHORITIES = setOf(
        "com.android.externalstorage.documents",
        "com.android.providers.downloads.documents",
    )
    // Folder names that mark a Google Drive folder, matched exactly.
    private val GDRIVE_FOLDERS = setOf(
        "google drive", "googledrive", "gdrive", "my drive", "マイドライブ",
    )
    private val ICLOUD_FOLDERS = setOf(
        "iclouddrive", "icloud drive", "com~apple~clouddocs", "mobile documents",
    )
}
