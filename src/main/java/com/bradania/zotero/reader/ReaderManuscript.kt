package com.bradania.zotero.reader

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.companion.ManuscriptPreview
import com.bradania.zotero.companion.ManuscriptStore
import com.bradania.zotero.manuscript.Manuscripts
import com.bradania.zotero.manuscript.manuscriptName
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The reader's manuscript state and actions: picking and opening a
 * manuscript, the manuscript sheet, and the manuscript trailing column.
 */
class ReaderManuscript(
    private val workspace: ReaderWorkspace,
    private val context: Context,
    private val scope: CoroutineScope,
    private val themes: ReaderThemes,
) {
    /**
     * Read through on every access rather than captured at construction.
     */
    val store: ManuscriptStore
        get() = Manuscripts.store

    val preview: ManuscriptPreview?
        get() = store.preview

    val columnFits: Boolean
        get() = themes.columnFits

    val columnShown: Boolean
        get() = themes.resolve(workspace.active, themes.columnFits) ==
            ReaderTrailingColumn.Manuscript

    /**
     * Compose state, so the sheet recomposes when this flips.
     */
    var sheetShown by mutableStateOf(false)
    var unsupportedName by mutableStateOf<String?>(null)

    /**
     * A no-op until assigned, so picking does nothing before then.
     */
    var pick: () -> Unit = {}
        set(value) {
            field = value
        }

    /**
     * The manuscript entry of the reader menu: the manuscript's name, whether
     * it is shown, and the pick and toggle actions.
     */
    fun menu(shown: Boolean): ManuscriptMenu {
        // With no preview open, the remembered name still labels the entry.
        return ManuscriptMenu(
            preview?.displayName ?: store.rememberedName,
            shown,
            { pickManuscript() },
            { toggle() },
        )
    }

    fun pickManuscript() {
        pick()
    }

    /**
     * Opens the manuscript at [uri], named [name] or, when that is null, by the
     * name the content resolver reports. An opened manuscript is shown, an
     * unsupported one records its name, and a failure is announced in the
     * active reader.
     */
    fun openManuscript(uri: Uri, via: Analytics.Via, name: String? = null) {
        // The name is resolved before launching, so the coroutine only runs the open.
        val displayName = name ?: context.contentResolver.manuscriptName(uri)
        scope.launch {
            when (val outcome = store.open(uri.toString(), displayName)) {
                ManuscriptStore.OpenOutcome.Opened -> {
                    Analytics.featureUsed(Analytics.Feature.MANUSCRIPT_OPEN, via, surface())
                    showManuscript()
                }

                is ManuscriptStore.OpenOutcome.Unsupported -> {
                    unsupportedName = outcome.name
                }

                ManuscriptStore.OpenOutcome.Failed -> {
                    // workspace.active is read when the open finishes, so the failure goes to
                    // whichever reader is active then, not the one that asked.
                    workspace.active.announce(context.getString(R.string.manuscript_cant_show))
                }
            }
        }
    }

    private fun surface(): Analytics.Surface =
        if (workspace.active.readingMode) Analytics.Surface.READING else Analytics.Surface.PDF

    /**
     * Shows the manuscript: beside the reader when a column fits and the
     * reader may use it, otherwise in the sheet. Without a manuscript, asks
     * the user to pick one.
     */
    fun showManuscript() {
        if (preview == null) {
            pickManuscript()
            return
        }

        val tab = workspace.active
        when {
            // No room for a column, or the column is locked for this reader.
            !themes.columnFits || (!BillingStore.entitlements.isUnlocked && !tab.freeSurface) -> {
                sheetShown = true
            }

            else -> openColumn()
        }
    }

    /** Closes the column if it is showing, otherwise shows the manuscript. */
    fun toggle() {
        if (columnShown) closeColumn() else showManuscript()
    }

    /**
     * Opens the manuscript column beside the reader, behind the paywall gate,
     * and falls back to the sheet when no column fits. Returns whether the
     * column is now showing.
     */
    fun openColumn(): Boolean {
        val tab = workspace.active
        // Fit is checked before the paywall, so no purchase prompt appears for a column that could
        // not show anyway.
        if (!themes.columnFits) {
            sheetShown = true
            return false
        }
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.MANUSCRIPT,
                freeSurface = tab.freeSurface,
            )
        ) {
            // Refused at the gate: nothing changes, including sheetShown.
            return false
        }
        // Make room for the column by closing the sidebar or collapsing the
        // second pane, as the relief asks.
        val relief = ReaderTrailingColumn.relief(
            readerWidth = themes.readerWidth,
            sidebarWidth = if (tab.sidebarVisible) ReaderThemes.SIDEBAR_WIDTH else null,
            twoPanes = workspace.dualPane || tab.readingSplit,
        )
        if (relief.closeSidebar) tab.sidebarVisible = false
        if (relief.collapseSecondPane) {
            when {
                // Reading split wins over dual pane when both apply.
                tab.readingMode && tab.readingSplit ->
                    tab.setReadingSplit(false, persist = false)

                workspace.dualPane -> workspace.toggleDualPane()
            }
        }
        tab.structure.figureSlotVisible = false
        // Only one trailing column is wanted at a time: the theme column's wish is cleared as the
        // manuscript's is set.
        AppPrefs.updateThemeColumnWanted(false)
        AppPrefs.updateManuscriptColumnWanted(true)
        return true
    }

    fun showBeside() {
        // The sheet stays open when the paywall refuses.
        if (openColumn()) sheetShown = false
    }

    fun closeColumn() {
        // Only the wanted flag is cleared; a sidebar or pane closed by openColumn is not restored.
        AppPrefs.updateManuscriptColumnWanted(false)
    }

}
