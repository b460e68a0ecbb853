package com.bradania.zotero.themes

import android.content.Context
import com.bradania.zotero.ai.PaperCardZoteroSend
import com.bradania.zotero.ai.ZoteroPaperCardWriter
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.MarginStampZoteroNotes
import com.bradania.zotero.zotero.ThemeMarginStampResend
import com.bradania.zotero.zotero.ThemeMarginStampZoteroFlow
import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import com.bradania.zotero.zotero.ThemeZoteroSend
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNoteMarginStamps
import com.bradania.zotero.zotero.ZoteroSyncContext
import com.bradania.zotero.zotero.ZoteroThemeNoteWriter
import java.util.concurrent.CancellationException

/**
 * Takes [ThemeMarginStamps] out of the research themes when a paper is opened, through
 * [com.bradania.zotero.companion.ResearchThemesStore.takeOutMarginStamps], and then cleans the Zotero
 * notes that carried them.
 */
object ThemeMarginStampsOnOpen {
    /** Takes the stamps out of every theme the paper carries and returns what was cleaned. */
    suspend fun takeOut(
        store: ResearchThemesStore,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>
    ): List<ResearchThemesStore.StampCleaned> =
        ThemeMarginStampsFlow.takingOut(StoreThemes(store), paper, stamps).cleaned

    /**
     * One open's whole pass: takes the stamps out, re-sends the theme notes that were cleaned, then
     * sweeps the paper's theme notes on Zotero. Nothing is sent without a signed-in account.
     */
    suspend fun run(
        context: Context,
        store: ResearchThemesStore,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>
    ) {
        // In the after lambda, return@run ends only that lambda, so with no signed-in
        // account nothing is re-sent or swept on Zotero.
        ThemeMarginStampsFlow.run(
            StoreThemes(store),
            paper,
            stamps,
            after = { out ->
                val account = ThemeZoteroSend.signedInAccountId() ?: return@run
                val writer = ZoteroThemeNoteWriter(ZoteroClient(context.applicationContext, account))
                val makerFor: (ResearchThemesStore.Theme) -> ThemeZoteroSend.Maker = { theme ->
                    ThemeExports.ZoteroNoteMaker(context, account, theme.title)
                }
                val resenderFor: (ResearchThemesStore.Theme, ThemeZoteroSend.Maker) -> ThemeMarginStampResend =
                    { theme, maker -> resender(store, theme, account, writer, maker) }
                if (out.cleaned.isNotEmpty()) {
                    // Re-sending happens only when something was cleaned, and always before the
                    // sweep. The sweep below runs even when nothing was cleaned.
                    afterCleaning(out.cleaned, account) { theme -> resenderFor(theme, makerFor(theme)) }
                }
                zoteroNotes(store, paper, out.stampsRead, out.cleaned, account, ledger(context), makerFor, writer, resenderFor)
            }
        )
    }

    /**
     * Cleans the paper's theme notes on Zotero of the stamps found, through
     * [ThemeMarginStampZoteroFlow.zoteroNotes]. Takes the account explicitly.
     */
    suspend fun zoteroNotes(
        store: ResearchThemesStore,
        paper: ThemeMarginStamps.Paper,
        found: List<String>,
        cleaned: List<ResearchThemesStore.StampCleaned>,
        account: String,
        ledger: MarginStampZoteroNotes.Ledger,
        makerFor: (ResearchThemesStore.Theme) -> ThemeZoteroSend.Maker,
        writer: ThemeZoteroNoteWriter,
        resenderFor: (ResearchThemesStore.Theme, ThemeZoteroSend.Maker) -> ThemeMarginStampResend
    ): List<ZoteroNoteMarginStamps.Outcome> = ThemeMarginStampZoteroFlow.zoteroNotes(
        object : ThemeMarginStampZoteroFlow.Notes<ResearchThemesStore.StampCleaned, String> {
            // Cleaned entries are grouped into themes by their file name.
            override fun key(cleaned: ResearchThemesStore.StampCleaned): String = cleaned.fileName

            // As in withNote, only the key string is carried; the other two fields are 0.
            override fun maker(theme: String): ThemeZoteroSend.Maker =
                makerFor(ResearchThemesStore.Theme(theme, 0, 0))

            override fun records(theme: String): Map<String, ThemeZoteroNoteRecord> =
                store.zoteroNotes(ResearchThemesStore.Theme(theme, 0, 0))

            override suspend fun withNote(
                theme: String,
                work: suspend (MarginStampZoteroNotes.ThemeNote) -> Unit
            ) {
                // The theme is rebuilt from its string key alone, so the maker, records and
                // resender built here see 0 in the other two fields, not stored values.
                val themed = ResearchThemesStore.Theme(theme, 0, 0)
                // The same maker goes to both the ThemeNote and its resender.
                val maker = makerFor(themed)
                work(
                    MarginStampZoteroNotes.ThemeNote(
                        store.zoteroNoteRecords(themed, account),
                        { store.zoteroRead(themed) },
                        maker,
                        writer,
                        resenderFor(themed, maker)
                    )
                )
            }

            override suspend fun themeTexts(): List<Pair<String, String>> = store.marginStampThemeTexts()
        },
        paper, found, cleaned, account, ledger
    )

    /**
     * Cleans the paper's own card notes on Zotero of margin stamps. A failure is logged by its type
     * only; cancellation is passed on.
     */
    suspend fun paperNotes(
        context: Context,
        sync: ZoteroSyncContext,
        stamps: suspend () -> List<String>
    ) {
        // Without a signed-in account this returns before any preferences are read or anything is
        // written.
        val account = ThemeZoteroSend.signedInAccountId() ?: return
        // All preferences and the ledger below are opened on the application context rather than
        // the caller's.
        val appContext = context.applicationContext
        try {
            // The stored note key is looked up by user id, then by document id. It is null when
            // none was stored, and it is passed on as it is.
            val noteKey = AccountStore.notesKeys(appContext, sync.client.userId)
                .getString(sync.documentId, null)
            MarginStampZoteroNotes.paperNotes(
                stamps,
                account,
                sync.attachmentKey,
                sync.groupId,
                PaperCardZoteroSend.Records.prefs(
                    appContext.getSharedPreferences("paper_card_notes", Context.MODE_PRIVATE)
                ),
                noteKey,
                ZoteroPaperCardWriter(sync.client),
                ledger(appContext)
            )
        } catch (failure: CancellationException) {
            // Rethrown before the general catch below so that coroutine cancellation is passed on
            // and not logged as a failed clean.
            throw failure
        } catch (failure: Exception) {
            // Only the exception's simple class name is logged, never its message.
            DiagnosticLog.record(
                "zotero-note",
                "paper notes not cleaned of a margin stamp: ${failure.javaClass.simpleName}"
            )
        }
    }

    /** The Zotero note stamps ledger, kept in the app's shared preferences. */
    fun ledger(context: Context): MarginStampZoteroNotes.Ledger =
        MarginStampZoteroNotes.ledger(context.applicationContext.getSharedPreferences("zotero_note_stamps", Context.MODE_PRIVATE))

    /** Re-sends the theme notes that were cleaned, with a resender built for each theme. */
    suspend fun afterCleaning(
        cleaned: List<ResearchThemesStore.StampCleaned>,
        account: String,
        resenderFor: (ResearchThemesStore.Theme) -> ThemeMarginStampResend
    ) = ThemeMarginStampZoteroFlow.afterCleaning(object : ThemeMarginStampZoteroFlow.Resends<ResearchThemesStore.StampCleaned, String> {
        // Keyed by file name, the same way as in zoteroNotes.
        override fun key(cleaned: ResearchThemesStore.StampCleaned): String = cleaned.fileName

        override suspend fun withResend(
            theme: String,
            work: suspend (String, ThemeMarginStampResend) -> Unit
        ) = work(theme, resenderFor(ResearchThemesStore.Theme(theme, 0, 0)))
    }, cleaned, account)

    /** Builds a resender for [theme] on [account] with its own Zotero client, writer and maker. */
    fun resender(
        context: Context,
        store: ResearchThemesStore,
        theme: ResearchThemesStore.Theme,
        account: String
    ): ThemeMarginStampResend {
        // This overload builds a new client and writer on every call. The overload below lets run
        // share one writer across all themes.
        val writer = ZoteroThemeNoteWriter(ZoteroClient(context.applicationContext, account))
        return resender(store, theme, account, writer, ThemeExports.ZoteroNoteMaker(context, account, theme.title))
    }

    /** The resender, over an already-built writer and maker. */
    fun resender(
        store: ResearchThemesStore,
        theme: ResearchThemesStore.Theme,
        account: String,
        writer: ThemeZoteroNoteWriter,
        maker: ThemeZoteroSend.Maker
    ): ThemeMarginStampResend = ThemeMarginStampResend(
        read = { store.zoteroRead(theme) },
        records = store.zoteroNoteRecords(theme, account),
        marks = object : ThemeMarginStampResend.Marks {
            // The resend mark is kept per theme and per account.
            override fun get(): ThemeMarginStampResend.Mark? = store.marginStampResend(theme, account)

            // It is written back under the same theme and account it was read with.
            override fun set(mark: ThemeMarginStampResend.Mark?) = store.setMarginStampResend(theme, account, mark)
        },
        writer = writer,
        maker = maker,
        send = { ThemeExports.zoteroSync(store, theme, account, writer, maker).send() }
    )

    /** The store, seen as the flow's [ThemeMarginStampsFlow.Themes]. */
    private class StoreThemes(
        private val store: ResearchThemesStore,
    ) : ThemeMarginStampsFlow.Themes<ResearchThemesStore.StampCleaned> {
        override suspend fun texts(): Collection<String> = store.marginStampTexts()

        override suspend fun takeOut(
            clean: (String) -> String
        ): List<ResearchThemesStore.StampCleaned> = store.takeOutMarginStamps(clean)
    }
}
