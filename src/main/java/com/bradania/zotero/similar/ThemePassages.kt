package com.bradania.zotero.similar

import android.content.Context

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.reader.NotePassage
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.reader.SendToNote
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.AccountStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Android side the note suggestions need. It lists the papers on the device, embeds
 * the notes, and searches the shared passage index; the ranking then runs on the pure
 * side through [ThemeSuggestions.pick]. The processing class ([ThemeSuggestionsModel])
 * reaches all of this through [seams].
 */
object ThemePassages {

    data class Paper(val open: OpenPaper, val groupId: String?)

    /** Note vectors shared by every [find]. */
    private val noteVectors = ThemeSuggestions.NoteVectors()

    /** Turns the companion's parsed outline into the pure-side notes, carrying each block's source. */
    fun notes(outline: NoteOutline): List<ThemeSuggestions.Note> = ThemeSuggestions.notes(
        outline.blocks.map { block ->
            ThemeSuggestions.Block(
                asked = block.kind == NoteOutline.Kind.PARAGRAPH ||
                        block.kind == NoteOutline.Kind.FRAGMENT,
                comment = block.comment,
                quote = block.quote,
                body = block.body,
                source = block.source?.let { ThemeSuggestions.Source(it.fileId, it.blockId, it.page) },
            )
        },
    )

    /** Whether the given entitlements unlock the suggestions; defaults to [BillingStore.entitlements]. */
    fun unlocked(entitlements: Entitlements = BillingStore.entitlements): Boolean = entitlements.isUnlocked

    fun requireUnlock(): Boolean = Paywall.requireFor(GatedAction.THEME_SUGGESTIONS)

    /** What the panel may offer, from installed and usable plus the index tally, read on the IO
     * dispatcher. The tally goes to the Android-free formulation beside it. */
    suspend fun availability(context: Context, store: PassageStore): ThemeSuggestions.Availability =
        withContext(Dispatchers.IO) {
            val runs = MultilingualEmbedding.runsHere(context)
            val installed = MultilingualEmbedding.installed(context)
            val usable = MultilingualEmbedding.usable(context)
            // The index is only read when the model is usable. Otherwise both tallies reach the
            // pure side as 0.
            val counts = if (usable) store.counts("qwen3-embedding-0.6b-q8_0") else null
            ThemeSuggestions.availability(
                engine = runs,
                installed = installed,
                usable = usable,
                done = counts?.embedded ?: 0,
                total = counts?.passages ?: 0,
            )
        }

    /** The shared find: embed what the notes say, read the nearest passages from the index,
     * keep those whose paper is on the device, and let the pure side pick among them. */
    suspend fun find(
        notes: List<ThemeSuggestions.Note>,
        dismissed: Set<String>,
        store: PassageStore,
        embedder: PassageEmbedder?,
        papers: suspend () -> List<Paper>,
    ): List<ThemeSuggestionsModel.Found<Paper>> = withContext(Dispatchers.IO) {
        // Without an embedder or notes, nothing is embedded or searched, and the panel gets an
        // empty list.
        if (embedder == null) return@withContext emptyList()
        if (notes.isEmpty()) return@withContext emptyList()
        // The model id goes in with the texts, so vectors made by one embedder are kept apart from
        // another's in the shared NoteVectors.
        val vectors = noteVectors.of(embedder.modelId, notes.map { it.text }) { embedder.embed(it) }
        val nearest = store.nearestToAny(vectors, embedder.modelId, 0.5f, 96)
        if (nearest.isEmpty()) return@withContext emptyList()
        // Keyed by absolute path because index hits carry only a path. Any hit whose paper is not
        // on the device for this account is dropped below.
        val byPath: Map<String, Paper> = papers().associateBy { it.open.file.absolutePath }
        val candidates = nearest.mapNotNull { near ->
            val paper = byPath[near.hit.path] ?: return@mapNotNull null
            ThemeSuggestions.Candidate(
                path = near.hit.path,
                fileId = paper.open.fileId,
                blockId = near.hit.blockId,
                page = near.hit.page,
                text = near.hit.text,
                score = near.hit.score,
                query = near.query,
            )
        }
        // pick only sees candidates already matched to a device paper. The lookup after it
        // attaches the Paper again, and any result whose path is missing from byPath is dropped
        // rather than failing.
        ThemeSuggestions.pick(candidates, notes, ThemeSuggestions.sources(notes), dismissed)
            .mapNotNull { found -> byPath[found.path]?.let { ThemeSuggestionsModel.Found(found, it) } }
    }

    /** The papers on the device for the active account, each with its group from the sync catalog. */
    suspend fun papers(context: Context): List<Paper> = withContext(Dispatchers.IO) {
        // Falls back to the anonymous id, so the catalog and device listing still resolve with no
        // account signed in.
        val account = AccountStore.activeIdOrAnonymous
        // Files missing from the catalog get a null groupId.
        val groupByKey = SyncCatalog(context, account)
            .entries()
            .associate { it.fileId to it.groupId }
        SimilarPapers.onDevice(context, account)
            .map { Paper(open = it, groupId = groupByKey[it.fileId]) }
    }

    /** The seams the live panel runs through, bound to this context. */
    fun seams(context: Context, themes: ResearchThemesStore, fileName: String): ThemeSuggestionsModel.Seams<Paper> {
        // The application context is held because the seams outlive this call and must not keep an
        // Activity alive.
        val app = context.applicationContext
        return object : ThemeSuggestionsModel.Seams<Paper> {

            override suspend fun availability(): ThemeSuggestions.Availability {
                return ThemePassages.availability(app, SimilarPassages.indexer(app).store)
            }

            override suspend fun find(
                notes: List<ThemeSuggestions.Note>,
                dismissed: Set<String>,
            ): List<ThemeSuggestionsModel.Found<Paper>> = withContext(Dispatchers.IO) {
                // The store and embedder are looked up on every find, so the result follows
                // whatever the model state is at that moment. A null embedder yields no results.
                val store = SimilarPassages.indexer(app).store
                val embedder = MultilingualEmbedding.embedder(app)
                ThemePassages.find(notes, dismissed, store, embedder) { ThemePassages.papers(app) }
            }

            /**
             * Dismissals are stored per note file, so dismissing a passage in one note leaves it
             * offered in others.
             */
            override fun dismissed(): Set<String> = themes.dismissedSuggestions(fileName)

            override fun dismiss(id: String) = themes.dismissSuggestion(fileName, id)
        }
    }

    /** Resolves one found paper to a [CitedPaper] through [CitedPapers.ofOpen]. */
    suspend fun citedPaper(context: Context, paper: Paper): CitedPaper =
        CitedPapers.ofOpen(context, paper.open.file, paper.open.title, paper.open, paper.open.documentId, paper.groupId)

    /** The source a card casts for a found passage; empty ids are left out. */
    fun source(found: ThemeSuggestionsModel.Found<Paper>, cited: CitedPaper): NoteSource {
        // A negative page is clamped to 0; for example, -1 becomes 0.
        val page = found.suggestion.page.coerceAtLeast(0)
        return NoteSource(
            documentId = cited.documentId,
            page = page,
            fileId = cited.fileId.ifEmpty { null },
            filehash = found.paper.open.filehash?.takeIf { it.isNotEmpty() },
            groupId = cited.groupId?.takeIf { it.isNotEmpty() },
            mode = NoteSource.Mode.READING,
            blockId = found.suggestion.blockId,
        )
    }

    /** The paragraph a found passage inserts, formatted through [SendToNote] with its citation. */
    fun block(found: ThemeSuggestionsModel.Found<Paper>, cited: CitedPaper): String {
        // The same clamp as in source, so the citation's page matches the cast source page.
        val pages = listOf(found.suggestion.page.coerceAtLeast(0))
        return SendToNote.format(
            NotePassage(
                quote = found.suggestion.text,
                pages = pages,
                source = source(found, cited),
            ),
            SendToNote.source(paper = cited, labels = PageLabels.NONE, pages = pages),
            markdown = true,
        )
    }
}
