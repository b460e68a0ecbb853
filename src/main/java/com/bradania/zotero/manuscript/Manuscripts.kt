package com.bradania.zotero.manuscript

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bradania.zotero.companion.ManuscriptFile
import com.bradania.zotero.companion.ManuscriptStore
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.util.UUID

object Manuscripts {

  @Volatile private var instance: ManuscriptStore? = null

  val store: ManuscriptStore get() = instance ?: error("Manuscripts.init(context) has not run")

  fun init(context: Context) {
    // Later calls keep the first store, so repeated init from several entry points is harmless.
    if (instance != null) return
    // The application context is used, so a long-lived store never holds on to the Activity that
    // called init.
    val app = context.applicationContext
    instance = ManuscriptStore(memory = PrefsMemory, files = AndroidFiles(app))
  }

  // Whether the manuscript column should show: the user wants it and a document is loaded.
  val columnWanted: Boolean get() = AppPrefs.manuscriptColumnWanted && instance?.preview != null

  // The reader-owned directory a dropped document is copied into, under the app's own files dir.
  fun copiesFolder(context: Context): File = File(context.filesDir, "DroppedManuscripts")

  // Copies a dropped document into the reader's own storage and returns a readable `file` URI for
  // it. null when the copy couldn't be made.
  fun keepCopy(context: Context, uri: Uri, name: String): Uri? {
    // Each drop gets its own random folder. Two documents with the same name never overwrite each
    // other, and release can delete the folder whole.
    val folder = File(copiesFolder(context), UUID.randomUUID().toString())
    return runCatching {
      folder.mkdirs()
      // Only the name's last path segment is used, e.g. "a/b/paper.pdf" becomes "paper.pdf". An
      // empty result becomes "document".
      val file = File(folder, name.substringAfterLast('/').ifEmpty { "document" })
      // A null input stream makes keepCopy return null. Any exception while copying also ends as
      // null through runCatching.
      context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
      } ?: error("No input stream")
      Uri.fromFile(file)
    }.onFailure {
      // A copy that couldn't be made leaves no folder behind.
      runCatching { folder.deleteRecursively() }
    }.getOrNull()
  }

  // File handles over readable URIs and the grants behind them. `open` hands back a `file`-backed
  // handle for a set-aside copy and the provider-backed `content` handle for anything else. `keep`
  // takes a persistable read grant for non-file URIs and reports false when that fails. `release`
  // deletes a set-aside copy's folder or gives the read grant back, ignoring any failure.
  private class AndroidFiles(private val context: Context) : ManuscriptStore.Files {
    override fun open(uri: String, name: String): ManuscriptFile {
      val parsed = Uri.parse(uri)
      return if (parsed.scheme == "file") FileManuscriptFile(File(parsed.path.orEmpty()), name)
      else ContentManuscriptFile(context.contentResolver, parsed, name)
    }

    override fun keep(uri: String): Boolean {
      val parsed = Uri.parse(uri)
      // A set-aside copy is the reader's own file and needs no grant, so keeping it always
      // succeeds.
      if (parsed.scheme == "file") return true
      return runCatching {
        context.contentResolver.takePersistableUriPermission(parsed, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
      }.getOrDefault(false)
    }

    override fun release(uri: String) {
      val parsed = Uri.parse(uri)
      if (parsed.scheme == "file") { // drop the set-aside copy's whole folder, never the reader's own files
        val path = parsed.path
        if (path != null) {
          val file = File(path)
          // The parent folder is removed only for files under copiesFolder. A file URI anywhere
          // else is left untouched.
          if (file.absolutePath.startsWith(copiesFolder(context).absolutePath)) {
            runCatching { file.parentFile?.deleteRecursively() }
          }
        }
        return
      }
      runCatching {
        context.contentResolver.releasePersistableUriPermission(parsed, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }
  }

  // Backed by the single-document prefs (AppPrefs.manuscriptUri/Name).
  private object PrefsMemory : ManuscriptStore.Memory {
    override var uri: String?
      get() = AppPrefs.manuscriptUri
      set(value) = AppPrefs.updateManuscript(value, AppPrefs.manuscriptName)
    override var name: String?
      get() = AppPrefs.manuscriptName
      set(value) = AppPrefs.updateManuscript(AppPrefs.manuscriptUri, value)
  }
}
