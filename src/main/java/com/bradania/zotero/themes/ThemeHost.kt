package com.bradania.zotero.themes

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import com.bradania.zotero.zotero.ThemeZoteroSend
import com.bradania.zotero.zotero.ThemeZoteroSyncGate
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroThemeLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ThemeHost(
    private val context: Context,
    private val scope: CoroutineScope,
    val onOpenSource: (source: NoteSource, quote: String) -> Unit,
    val onShowBeside: (() -> Unit)? = null,
    val canShowBeside: () -> Boolean = { true },
) {

    // Read on every access, so this always reflects the current shared store.
    val store: ResearchThemesStore get() = ResearchThemes.store

    // MARK: - Feedback and sending to Zotero

    var notice by mutableStateOf<String?>(null)
        private set

    // How long the current notice stays up, in milliseconds.
    var noticeMillis = 4_000L
        private set

    // Whether a Zotero export is in flight.
    var sendingToZotero by mutableStateOf(false)
        private set

    // The export choices currently being asked for, when asking.
    var zoteroAsk by mutableStateOf<ThemeZoteroOrganize.Choice?>(null)
        private set

    // The duration is set before the text, because only `notice` is observable state; a reader
    // reacting to it then sees the matching duration.
    fun notify(text: String?, millis: Long = 4_000L) {
        noticeMillis = millis
        notice = text
    }

    // Apply one editing operation, with feedback on failure.
    fun apply(operation: (NoteOutline) -> String?) {
        scope.launch {
            val failure = store.apply(operation)
            // A STALE failure raises no notice; every other failure shows the save-failed message.
            if (failure != null && failure != ResearchThemesStore.Failure.STALE) {
                notify(context.getString(R.string.themes_save_failed))
            }
        }
    }

    // MARK: - One-shot actions

    // Copy the outline as Markdown, with feedback.
    fun copyMarkdown() {
        val outline = store.document?.outline ?: return
        scope.launch {
            if (ThemeExports.copyMarkdown(context, outline)) {
                notify(context.getString(R.string.themes_outline_copied))
            }
        }
    }

    // Share the theme file itself.
    fun shareMarkdownFile() {
        val document = store.document ?: return
        scope.launch {
            val outline = document.outline
            // The title is read when the coroutine runs, falling back to the file name when no
            // theme is current.
            val name = store.current?.title ?: document.fileName
            if (!ThemeExports.shareMarkdownFile(context, outline, name)) {
                notify(context.getString(R.string.themes_export_failed))
            }
        }
    }

    // Share the outline as Word (docx).
    fun shareDocx() {
        val document = store.document ?: return
        scope.launch {
            val outline = document.outline
            val name = store.current?.title ?: document.fileName
            if (!ThemeExports.shareDocx(context, outline, name)) {
                notify(context.getString(R.string.themes_export_failed))
            }
        }
    }

    // Ask how the theme should be sent to Zotero, starting from the
    // remembered choice (`zoteroOrganizeChoice`).
    fun askZotero() {
        // A second request while a send is in flight is ignored.
        if (sendingToZotero) return
        // The paywall is checked before any choice is shown.
        if (!Paywall.requireFor(GatedAction.THEME_ZOTERO_NOTE)) return
        val theme = store.current ?: return
        zoteroAsk = store.zoteroOrganizeChoice(theme)
    }

    fun dismissZoteroAsk() { zoteroAsk = null }

    // Send (or refresh) the current theme as a note in Zotero, then apply the
    // organization choice it brings.
    fun sendToZotero(choice: ThemeZoteroOrganize.Choice) {
        // The question closes first, so it is dismissed even when the send is then refused.
        zoteroAsk = null
        if (sendingToZotero) return
        val theme = store.current ?: return
        val accountId = AccountStore.activeId ?: return
        // The choice is remembered before sending, so it is kept even if the send fails.
        store.setZoteroOrganizeChoice(theme, choice)
        sendingToZotero = true
        scope.launch {
            val messages = mutableListOf<String>()
            var takesReading = false
            try {
                // The inner catch clears the flag and returns early; the outer finally clears it
                // again, so the flag is reset on success, failure and cancellation alike.
                try {
                    val sync = ThemeExports.zoteroSync(context, store, theme, accountId)
                    // A null result counts as a failure: `error` throws, and the catch below shows
                    // the send-failed notice.
                    val result = sync.send() ?: error("theme unreadable")
                    // Begin the quiet window only after Zotero accepted the
                    // send.
                    ThemeZoteroSyncGate.shared.noteChecked(theme.fileName, accountId)
                    zoteroMessage(result)?.let { messages += context.getString(it) }
                    takesReading = result.takesReading
                    result.analytics?.let { Analytics.themeZoteroExported(it, choice.tag, choice.collection) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than reported as a failed send, so the
                    // coroutine still ends as cancelled.
                    throw e
                } catch (e: Exception) {
                    notify(context.getString(R.string.reader_send_notes_failed))
                    DiagnosticLog.record("zotero-note", "theme send failed: ${e.javaClass.simpleName}")
                    sendingToZotero = false
                    return@launch
                }

                // The note is safely in Zotero; now bring the item into order.
                if (choice.any) {
                    store.readText(theme)?.first?.let { body ->
                        val client = ZoteroClient(context.applicationContext, accountId)
                        val library = ZoteroThemeLibrary(client)
                        val report = ThemeExports.organize(
                            store, theme, accountId, body, choice, library,
                        )
                        if (report != null) {
                            // Group names are fetched only when a forbidden key other than "user"
                            // is reported; otherwise an empty map is passed.
                            val groups = if (report.forbidden.keys.any { it != "user" }) {
                                library.groupNames()
                            } else {
                                emptyMap()
                            }
                            messages += organizeMessages(
                                context, report, theme.title, choice, groups,
                            )
                        }
                    }
                }

                // No messages gives a null notice, clearing any shown one. For example, a send
                // message plus one organize message stays up 7,000 ms; a single message with
                // `takesReading` stays 5,000 ms.
                val text = messages.joinToString(" ").ifEmpty { null }
                notify(text, when {
                    messages.size > 1 -> 7_000L
                    takesReading -> 5_000L
                    else -> 4_000L
                })
            } finally {
                sendingToZotero = false
            }
        }
    }

    // Check once for a change on Zotero.
    fun checkZoteroNote() {
        val theme = store.current ?: return
        val accountId = ThemeZoteroSend.signedInAccountId() ?: return
        val recorded = store.zoteroNote(theme, accountId) ?: return
        // The gate decides before launching whether a check is due, so skipped checks start no
        // coroutine.
        if (!ThemeZoteroSyncGate.shared.shouldCheck(theme.fileName, accountId)) return

        scope.launch {
            // Write the note again first if a margin stamp is waiting on it.
            val pendingMargin = store.marginStampResend(theme, accountId)
            if (pendingMargin != null) {
                val resend = try {
                    ThemeMarginStampsOnOpen
                        .resender(context, store, theme, accountId)
                        .resendIfWaiting()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme note not written again for a margin stamp: ${e.javaClass.simpleName}",
                    )
                    null
                }
                if (resend != null) {
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme note written again for a margin stamp: ${resend.analytics ?: resend.name}",
                    )
                    // A resent note ends this pass; the change check waits for a later call.
                    return@launch
                }
            }

            val result = ThemeZoteroSyncGate.shared.look(
                theme = theme.fileName,
                account = accountId,
                failed = { e, threshold ->
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme check failed ($threshold): ${e.javaClass.simpleName}",
                    )
                },
                check = {
                    val sync = ThemeExports.zoteroSync(context, store, theme, accountId)
                    sync.check()
                },
            ) ?: return@launch
            // Only a result the gate judges new against the recorded note is announced.
            if (!ThemeZoteroSyncGate.shared.shouldAnnounce(result, theme.fileName, recorded)) return@launch
            result.analytics?.let { Analytics.themeZoteroChecked(it) }
            zoteroMessage(result)?.let { notify(context.getString(it), 6_000L) }
        }
    }

    // MARK: - Library

    // Create a theme, then run a follow-up for it.
    fun create(name: String, then: (ResearchThemesStore.Theme?) -> Unit = {}) {
        scope.launch {
            val made = store.create(name)
            if (made == null) {
                notify(context.getString(R.string.themes_save_failed))
            } else {
                Analytics.featureUsed(
                    feature = Analytics.Feature.THEME_CREATED,
                    via = Analytics.Via.MENU,
                    surface = Analytics.Surface.THEME,
                )
            }
            // The follow-up runs even when creation failed, receiving null.
            then(made)
        }
    }

    fun rename(theme: ResearchThemesStore.Theme, name: String) {
        scope.launch {
            // A blank name that is refused shows no notice.
            if (store.rename(theme, name) == null && name.isNotBlank()) {
                notify(context.getString(R.string.themes_save_failed))
            }
        }
    }

    fun delete(theme: ResearchThemesStore.Theme) {
        scope.launch {
            if (!store.delete(theme)) {
                notify(context.getString(R.string.themes_save_failed))
            }
        }
    }

    // Open a theme from anywhere.
    fun select(theme: ResearchThemesStore.Theme) {
        scope.launch { store.select(theme) }
    }

    // Rescan the themes folder.
    fun refresh() {
        scope.launch { store.refresh() }
    }

    // MARK: - The outline as a body of text

    // The block the body's cursor is on. Held by `id` rather than position, so
    // an edit elsewhere cannot strand it on the wrong block.
    var selectedBlockId by mutableStateOf<String?>(null)
        private set

    // Whether the editor is currently open for the selected block.
    var editingBlock by mutableStateOf(false)

    // Bumped each time a block is selected, asking the body to reveal it. A
    // counter, because two taps selecting the same block must both scroll.
    var revealSelected by mutableIntStateOf(0)
        private set

    fun select(id: String?) {
        selectedBlockId = id
        // Clearing the selection with null does not ask the body to scroll.
        if (id != null) revealSelected++
    }

    fun selectFirst() {
        val outline = store.document?.outline ?: return
        select(ThemeOutlineKeys.selectable(outline).firstOrNull()?.id)
    }

    // Move the cursor `delta` selectable blocks. Returns whether the cursor
    // could move, so the caller knows whether to consume the key.
    fun selectStep(delta: Int): Boolean {
        val outline = store.document?.outline ?: return false
        val next = ThemeOutlineKeys.stepped(outline, selectedBlockId, delta) ?: return false
        select(next)
        return true
    }

    // Move the selected block itself one place along, up or down.
    //
    // Returns whether anything moved, so the key press can either act or fall
    // through. A block that cannot step offers no move.
    fun moveSelected(delta: Int): Boolean {
        val id = selectedBlockId ?: return false
        val document = store.document ?: return false
        // The step is tried on the current outline first, so a block that cannot move returns
        // false and the key falls through. The store then runs the same step on its own outline.
        if (!document.editable || document.outline.step(id, delta) == null) return false
        apply { outline -> outline.step(id, delta) }
        noteOutlineMovedByKey()
        return true
    }

    // Open the selected block's source. Refuses a block without a source.
    fun openSelectedSource(): Boolean {
        val id = selectedBlockId ?: return false
        val outline = store.document?.outline ?: return false
        val block = outline.block(id) ?: return false
        val source = block.source ?: return false
        // A block with no quote passes its comment instead, and one with neither an empty text.
        onOpenSource(source, block.quote ?: block.comment ?: "")
        return true
    }
}

/** The notice for what a send or check of a theme note did; null where nothing is worth saying. */
@StringRes
private fun zoteroMessage(result: ThemeZoteroSend.Result): Int? = when (result) {
    ThemeZoteroSend.Result.CREATED, ThemeZoteroSend.Result.UPDATED -> R.string.reader_send_notes_done
    ThemeZoteroSend.Result.CREATED_BESIDE_EDITED -> R.string.themes_zotero_new_note_beside_edited
    ThemeZoteroSend.Result.UP_TO_DATE -> R.string.themes_zotero_up_to_date
    ThemeZoteroSend.Result.IMPORTED -> R.string.themes_zotero_imported
    ThemeZoteroSend.Result.BOTH_EDITED -> R.string.themes_zotero_both_edited
    ThemeZoteroSend.Result.HELD -> R.string.themes_zotero_held
    ThemeZoteroSend.Result.REFERENCES_EDITED -> R.string.themes_zotero_references_only
    ThemeZoteroSend.Result.FORGOTTEN, ThemeZoteroSend.Result.NOTHING, ThemeZoteroSend.Result.BUSY -> null
}

/**
 * The notices for filing a theme's papers in Zotero: what was tagged or filed under [title],
 * the libraries (named from [groups]) that refused the write, and any papers that failed.
 */
private fun organizeMessages(
    context: Context,
    report: ThemeZoteroOrganize.Report,
    title: String,
    choice: ThemeZoteroOrganize.Choice,
    groups: Map<String, String>,
): List<String> = buildList {
    if (report.done > 0) {
        val done = when {
            choice.tag && choice.collection -> R.string.themes_zotero_organize_tagged_filed
            choice.tag -> R.string.themes_zotero_organize_tagged
            else -> R.string.themes_zotero_organize_filed
        }
        add(context.getString(done, title))
    }
    if (report.forbidden.isNotEmpty()) {
        val libraries = report.forbidden.keys.joinToString { groups[it] ?: it }
        add(context.getString(R.string.themes_zotero_organize_forbidden, libraries))
    }
    if (report.failed > 0) add(context.getString(R.string.themes_zotero_organize_failed))
}
