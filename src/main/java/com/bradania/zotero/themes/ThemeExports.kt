/*
 * Turns a theme's note outline into hand-over forms: Markdown text, a `.docx` file in the cache,
 * or the parts and HTML of a Zotero note. Both Markdown and `.docx` go through `citations`, which
 * pulls the cited keys from the outline, matches them against the library and loads them in a
 * citation style. Formatting runs on `Dispatchers.Default` and file writes on `Dispatchers.IO`.
 * The Zotero path wires the store's theme, a note writer and a `ZoteroNoteMaker` into a
 * `ThemeZoteroSend`, and the maker builds hashes, HTML and merges from `zoteroParts`.
 */
package com.bradania.zotero.themes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.bradania.zotero.R
import com.bradania.zotero.cite.CitationSources
import com.bradania.zotero.cite.CitationStylePreference
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.cite.styles.ThemeCitations
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.companion.ThemeExport
import com.bradania.zotero.companion.ThemeReferences
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.citation.CitationLibrary
import com.bradania.zotero.util.shareFiles
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ThemeZoteroLibrary
import com.bradania.zotero.zotero.ThemeZoteroNote
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import com.bradania.zotero.zotero.ThemeZoteroSend
import com.bradania.zotero.zotero.ThemeZoteroSync
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroThemeNoteWriter
import com.bradania.zotero.cite.BibRecord
import com.bradania.zotero.cite.CitationKeys
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.export.DocxWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a theme note into things you can hand over: a Markdown string (for the
 * clipboard or a share sheet), a `.docx` file, or a Zotero note.
 */
object ThemeExports {

  /**
   * MIME types handed to `shareFiles` with the matching written file.
   */
  const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
  const val MARKDOWN_MIME = "text/markdown"

  /** The theme's cited keys, matched against the library and loaded in [style]. */
  suspend fun citations(
    context: Context,
    outline: NoteOutline,
    keepKeys: Boolean = false,
    style: CitationStyle = CitationStylePreference.current,
  ): ThemeCitations {
    // The keys come only from the outline; `match` gets a lambda that reads the library papers
    // rather than a ready list.
    val keys = ThemeExport.citedKeys(outline)
    val store = ThemeReferences.match(keys) { ThemeLibraryRecords.papers(context) }
    return ThemeCitations.load(
      keys,
      store,
      style,
      keepKeys,
      CitationSources.current(context, 15_000L),
    )
  }

  /** The whole theme as Markdown, with a references section if it cites anything. */
  suspend fun markdown(context: Context, outline: NoteOutline): String {
    // Only Markdown honours the keep-keys preference; `shareDocx` uses the default of false.
    val keep = CitationStylePreference.keepKeysInMarkdown
    val citations = citations(context, outline, keepKeys = keep)
    return withContext(Dispatchers.Default) {
      ThemeExport.markdown(
        outline,
        citations,
        context.getString(R.string.themes_references),
      )
    }
  }

  /** Copy the Markdown to the clipboard. */
  suspend fun copyMarkdown(context: Context, outline: NoteOutline): Boolean {
    val markdown = markdown(context, outline)
    // If there is no clipboard service, this returns false with no analytics, even though the
    // Markdown was already built.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
    clipboard.setPrimaryClip(ClipData.newPlainText("Bradania", markdown))
    // Logged only after the clip is set; `copied = true` tells it apart from the file share, which
    // reports the same kind.
    Analytics.exportCompleted(Analytics.ExportKind.THEME_MARKDOWN, copied = true)
    return true
  }

  /** Share the Markdown as a `.md` file. */
  suspend fun shareMarkdownFile(context: Context, outline: NoteOutline, title: String): Boolean {
    val markdown = markdown(context, outline)
    // `write` yields null on any failure, so a failed write returns false and nothing is logged or
    // shared.
    val file = write(context, title, "md") { it.writeText(markdown) } ?: return false
    Analytics.exportCompleted(Analytics.ExportKind.THEME_MARKDOWN)
    shareFiles(context, listOf(file), MARKDOWN_MIME)
    return true
  }

  /** Share the theme as a `.docx`. */
  suspend fun shareDocx(context: Context, outline: NoteOutline, title: String): Boolean {
    val citations = citations(context, outline)
    val referencesHeading = context.getString(R.string.themes_references)
    // The whole document is built in memory as bytes before any file is touched.
    val bytes = withContext(Dispatchers.Default) {
      DocxWriter.write(outline, citations, referencesHeading)
    }
    val file = write(context, title, "docx") { it.writeBytes(bytes) } ?: return false
    Analytics.exportCompleted(Analytics.ExportKind.THEME_DOCX)
    shareFiles(context, listOf(file), DOCX_MIME)
    return true
  }

  /**
   * Flattens the exported sections into Zotero note parts in document order: a heading part only
   * when the section has a heading line, then one part per block. The default `remoteKey` reads
   * only `remoteAnnotationId`; `ZoteroNoteMaker` passes one that falls back to stored annotation
   * keys.
   */
  fun zoteroParts(
    outline: NoteOutline,
    remoteKey: (NoteSource) -> String? = { it.remoteAnnotationId },
  ): List<ThemeZoteroNote.Part> =
    buildList {
      ThemeExport.exportedSections(outline).forEach { section ->
        section.headingLine?.let { add(ThemeZoteroNote.Part.Heading(section.level, section.title, it)) }
        section.blocks.forEach { block ->
          val source = block.source
          add(
            when {
              // The fence check comes first, so a fenced block becomes `Fence` even when it has a
              // source.
              block.kind == NoteOutline.Kind.FENCE ->
                ThemeZoteroNote.Part.Fence(block.body, block.lines)
              source == null -> ThemeZoteroNote.Part.Own(
                block.body,
                block.quote,
                block.citation,
                block.comment,
                block.lines,
                block.markerLine,
              )
              else -> ThemeZoteroNote.Part.Passage(
                ThemeZoteroNote.Source(
                  source.documentId,
                  source.page,
                  source.fileId,
                  source.groupId,
                  remoteKey(source),
                  source.documentId.startsWith("local:"),
                ),
                block.quote,
                block.citation,
                block.comment,
                block.lines,
                block.markerLine,
              )
            },
          )
        }
      }
    }

  /**
   * Builds the real writer and maker from the application context and account, then defers to the
   * overload below.
   */
  fun zoteroSync(
    context: Context,
    store: ResearchThemesStore,
    theme: ResearchThemesStore.Theme,
    account: String,
  ): ThemeZoteroSend =
    zoteroSync(
      store = store,
      theme = theme,
      account = account,
      writer = ZoteroThemeNoteWriter(ZoteroClient(context.applicationContext, account)),
      maker = ZoteroNoteMaker(context, account, theme.title),
    )

  /**
   * Adapts the store into `ThemeZoteroSend.Theme`, so each read, replace and history write goes to
   * the store for this one theme. Note records are read once, when the sender is built, and `now`
   * lets callers supply the clock.
   */
  fun zoteroSync(
    store: ResearchThemesStore,
    theme: ResearchThemesStore.Theme,
    account: String,
    writer: ThemeZoteroNoteWriter,
    maker: ThemeZoteroSend.Maker,
    now: () -> Long = System::currentTimeMillis,
  ): ThemeZoteroSend =
    ThemeZoteroSend(
      object : ThemeZoteroSend.Theme {
        override suspend fun read() = store.zoteroRead(theme)
        override suspend fun replace(base: String, text: String) =
          store.replaceText(theme, base, text)
        override suspend fun keep(text: String, nowMillis: Long) {
          store.keepHistory(theme, text, nowMillis)
        }
      },
      store.zoteroNoteRecords(theme, account),
      writer,
      maker,
      now,
    )

  /** Resolve and place the papers a remote edit brought in. */
  suspend fun organize(
    store: ResearchThemesStore,
    theme: ResearchThemesStore.Theme,
    account: String,
    text: String,
    choice: ThemeZoteroOrganize.Choice,
    library: ThemeZoteroLibrary,
  ): ThemeZoteroOrganize.Report? {
    // A choice with nothing selected does no work and returns null, which is not the same as an
    // empty report.
    if (!choice.any) return null
    // Papers come from the given text, not from what the store holds for the theme.
    val papers = ThemeZoteroOrganize.papers(zoteroParts(NoteOutline.parse(text)))
    val placements = store.zoteroCollections(theme, account)
    val report = ThemeZoteroOrganize.run(papers, theme.title, choice, placements, library)
    // Placements are saved only when the run added collections, and the new ones are appended to
    // the ones already stored.
    if (report.collections.isNotEmpty()) {
      store.setZoteroCollections(theme, account, placements + report.collections)
    }
    return report
  }

  /**
   * Implements the maker that `ThemeZoteroSend` uses to pick a style, hash note text, render it to
   * HTML and merge remote note HTML back into text. It keeps only the application context, so the
   * caller's context is not retained.
   */
  class ZoteroNoteMaker(
    context: Context,
    private val account: String,
    private val title: String,
  ) : ThemeZoteroSend.Maker {
    private val app = context.applicationContext
    val referencesHeading = app.getString(R.string.themes_references)
    /**
     * Lazy, so the account's files directory is read only when a source has no
     * `remoteAnnotationId` and needs the fallback.
     */
    private val keys by lazy { ThemeZoteroNote.AnnotationKeys(AccountStore.filesDir(app, account)) }
    private val remoteKey: (NoteSource) -> String? = {
      it.remoteAnnotationId ?: keys.of(it.fileId, it.annotationId)
    }

    /** The outline's parts, with annotation keys resolved off the main thread. */
    private suspend fun parts(outline: NoteOutline): List<ThemeZoteroNote.Part> =
      withContext(Dispatchers.IO) { zoteroParts(outline, remoteKey) }

    /**
     * Read from the preference on each call, so a style change shows up on the next send.
     */
    override fun style(): CitationStyle = CitationStylePreference.current

    /**
     * Uses the default `remoteKey`, so hashing never touches the stored annotation keys; the
     * style's Zotero id is passed in with the text and parts.
     */
    override suspend fun contentHash(text: String, style: CitationStyle): String =
      withContext(Dispatchers.Default) {
        ThemeZoteroSync.contentHash(
          text,
          zoteroParts(NoteOutline.parse(text)),
          style.zoteroStyleId,
        )
      }

    override suspend fun render(text: String, style: CitationStyle): String {
      val outline = NoteOutline.parse(text)
      val citations = citations(app, outline, style = style)
      // The set drops duplicate document ids, and an outline with no sourced blocks skips loading
      // the library.
      val ids = outline.blocks.mapNotNullTo(HashSet()) { it.source?.documentId }
      val papers = if (ids.isEmpty()) emptyMap() else {
        CitationLibrary.documents(app).filter { it.id in ids }.associateBy { it.id }
      }
      // On `Dispatchers.IO`, because the key fallback may read the annotation key store.
      val parts = parts(outline)
      return withContext(Dispatchers.Default) {
        ThemeZoteroNote.html(parts, title, papers, citations, referencesHeading, account)
      }
    }

    override suspend fun merge(text: String, noteHtml: String): ThemeZoteroSync.Merged {
      val parts = parts(NoteOutline.parse(text))
      // Unlike `render`, this loads the whole library keyed by id, since the remote HTML may cite
      // papers that the local text does not.
      val papers = CitationLibrary.documents(app).associateBy { it.id }
      val catalog = object : ThemeZoteroSync.Catalog {
        override fun paper(documentId: String): ZoteroClient.RemoteDocument? = papers[documentId]
        override fun key(documentId: String): String? =
          papers[documentId]?.let {
            // A paper whose citation key cannot be built yields null instead of failing the merge.
            runCatching { CitationKeys.keyFor(BibRecord.of(CitedPapers.of(it), null)) }.getOrNull()
          }
      }
      return withContext(Dispatchers.Default) {
        ThemeZoteroSync.merged(
          text,
          parts,
          noteHtml,
          title,
          account,
          catalog,
          referencesHeading,
        )
      }
    }
  }

  /** Writes [put] into a fresh file under the cache's export directory off the main thread; null on failure. */
  private suspend fun write(
    context: Context,
    title: String,
    extension: String,
    put: (java.io.File) -> Unit,
  ) = withContext(Dispatchers.IO) {
    runCatching {
      // Files go under `cacheDir/export`.
      val dir = java.io.File(context.cacheDir, EXPORT_DIR)
      // Each export gets its own subdirectory.
      val frame = java.io.File(dir, "ThemeExport-${java.util.UUID.randomUUID().toString().take(8)}")
      // The result of `mkdirs` is ignored; if the folder is missing, `put` throws inside
      // `runCatching` and the call returns null.
      frame.mkdirs()
      java.io.File(frame, safeName(title) + "." + extension).apply { put(this) }
    }.getOrNull()
  }

  private const val EXPORT_DIR = "export"

  /** A title shorn of anything a filesystem refuses, kept readable otherwise. */
  internal fun safeName(title: String): String {
    // Example: "a/b: c?" becomes "a b  c " after the replace, "a b c " after collapsing, and "a b
    // c" after trimming; outer dots go next, and the 60-character cut comes last.
    val cleaned = title
      .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
      .trim('.')
      .take(60)
    // A title made only of refused characters, such as "???", trims to empty and becomes "theme".
    return cleaned.ifEmpty { "theme" }
  }
}
