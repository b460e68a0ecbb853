/*
 * Builds the translation menu's state, renders its dropdown items and hosts the dialogs the menu
 * opens. rememberReaderTranslationMenu reads the workspace's primary pane and its translation
 * session, and wires toggles that ask ReadingTranslationGate before turning anything on. When the
 * gate answers SETUP, the wanted action is stored in intent and the settings dialog opens; on
 * dismiss, that action is completed if translation is now configured. ReaderTranslationMenuItems
 * turns the returned state into entries, and each entry calls close before its action.
 */
package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKeyApprovalDialog
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.settings.TranslationRedoConfirmDialog
import com.bradania.zotero.settings.TranslationSettingsDialog

/**
 * State and actions of the translation menu.
 */
@Stable
internal class ReaderTranslationMenu(
    val inPlaceShown: Boolean,
    val twinShown: Boolean,
    val twinAvailable: Boolean,
    val onToggleInPlace: () -> Unit,
    val onToggleTwin: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onRedo: (() -> Unit)?,
)

/**
 * Держит sheet настроек перевода, подтверждение переделки и диалог «свой ключ».
 * Возвращает null, пока меню показывать нельзя (reading mode, нет страниц или сессии перевода).
 */
@Composable
internal fun rememberReaderTranslationMenu(
    workspace: ReaderWorkspace,
    controller: ReaderController,
    compact: Boolean,
): ReaderTranslationMenu? {
    /**
     * Records which action opened the settings dialog; null keeps the dialog hidden, and the
     * stored value decides what dismiss completes.
     */
    var intent by remember { mutableStateOf<ReaderTranslationIntent?>(null) }
    // Ожидает подтверждения «переделать перевод?».
    var redoPending by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // В reading mode и без страниц меню нет.
    val translation = workspace.primary.let {
        // Reading mode, a page count of zero or less, or a missing session all give null, so the
        // function returns null and no menu is built.
        if (controller.readingMode || it.pageCount <= 0) null else it.translation
    }
    val menu = translation?.let { session ->
        ReaderTranslationMenu(
            inPlaceShown = session.showsInPlace,
            twinShown = workspace.translationTwin,
            twinAvailable = workspace.canSplit && !compact,
            onToggleInPlace = remember(session, workspace, context) {
                {
                    // Only turning translation on goes through the gate; hiding it acts at once.
                    if (session.showsInPlace) {
                        workspace.primary.showPdfTranslation(false)
                    } else {
                        // Four outcomes: ON shows the translation now, SETUP defers it through
                        // intent, and PURCHASE and OFF do nothing here.
                        when (ReadingTranslationGate.ask(context, workspace.primary.paper)) {
                            ReadingTranslationGate.Toggle.ON ->
                                workspace.primary.showPdfTranslation(true)
                            ReadingTranslationGate.Toggle.SETUP ->
                                intent = ReaderTranslationIntent.IN_PLACE
                            ReadingTranslationGate.Toggle.PURCHASE,
                            ReadingTranslationGate.Toggle.OFF -> Unit
                        }
                    }
                }
            },
            onToggleTwin = remember(workspace, context) {
                {
                    // Reads translationTwin from the workspace at tap time, so the remember keys
                    // do not include the session.
                    if (workspace.translationTwin) {
                        workspace.toggleTranslationTwin()
                    } else {
                        when (ReadingTranslationGate.ask(context, workspace.primary.paper)) {
                            ReadingTranslationGate.Toggle.ON ->
                                workspace.toggleTranslationTwin()
                            // Storing TWIN lets dismiss open the twin once setup is finished.
                            ReadingTranslationGate.Toggle.SETUP ->
                                intent = ReaderTranslationIntent.TWIN
                            ReadingTranslationGate.Toggle.PURCHASE,
                            ReadingTranslationGate.Toggle.OFF -> Unit
                        }
                    }
                }
            },
            onOpenSettings = remember { { intent = ReaderTranslationIntent.SETTINGS } },
            onRedo = if (session.wanted) remember { { redoPending = true } } else null,
        )
    }
    // Sheet открывается только из этих обработчиков — вне их его не показываем.
    val pending = intent
    if (pending != null) {
        val paper = workspace.primary.paper
        TranslationSettingsDialog(
            paper = paper,
            onDismiss = remember(context, pending, workspace) {
                {
                    // Checked before intent is cleared; a null result from missing is what counts
                    // as configured here.
                    val configured = ReadingTranslationGate.missing(context) == null
                    // Cleared on every dismiss, so the dialog closes whether or not setup
                    // succeeded.
                    intent = null
                    // Если перевод настроен, доводим до конца то, что читатель хотел включить;
                    // иначе закрываем молча.
                    if (configured) when (pending) {
                        // The current state is checked again so that a translation already showing
                        // is not switched on a second time.
                        ReaderTranslationIntent.IN_PLACE ->
                            if (workspace.primary.translation?.showsInPlace != true)
                                workspace.primary.showPdfTranslation(true)
                        // toggleTranslationTwin flips the state, so the guard keeps an already
                        // open twin from being closed.
                        ReaderTranslationIntent.TWIN ->
                            if (!workspace.translationTwin) workspace.toggleTranslationTwin()
                        // Settings opened directly have no pending action to finish.
                        ReaderTranslationIntent.SETTINGS -> Unit
                    }
                }
            },
        )
    }
    /**
     * Only onRedo sets this flag, and onRedo exists only while session.wanted is true.
     */
    if (redoPending) {
        TranslationRedoConfirmDialog(
            onConfirm = remember(workspace) {
                {
                    // The flag is cleared first so the confirmation closes even if no session
                    // exists any more.
                    redoPending = false
                    // The session is read again at confirm time; if it is gone, nothing is redone.
                    workspace.primary.translation?.redo()
                }
            },
            onDismiss = remember { { redoPending = false } },
        )
    }
    // Запрос разрешения на перевод своим ключом.
    if (!controller.readingMode && workspace.primary.pageCount > 0) {
        // Uses the same reading-mode and page guard as the menu; the dialog appears whenever the
        // session holds a pending own-key approval.
        workspace.primary.translation?.let { session ->
            session.ownKeyApproval?.let { approval ->
                OwnKeyApprovalDialog(
                    approval = approval,
                    onAllow = remember(session) { session::approveOwnKey },
                    onDecline = remember(session) { session::declineOwnKey },
                )
            }
        }
    }
    /**
     * The dialogs above are composed even when this returns null, so an open settings dialog or
     * redo confirmation stays up after the menu goes away.
     */
    return menu
}

/**
 * Пункты меню читалки для [ReaderTranslationMenu]: перевод на странице, соседняя вкладка,
 * переделка и настройки перевода. Каждый пункт сначала закрывает меню.
 */
@Composable
internal fun ReaderTranslationMenuItems(
    menu: ReaderTranslationMenu,
    close: () -> Unit,
) {
    // The in-place entry is always present; its label and icon tint follow inPlaceShown.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (menu.inPlaceShown) R.string.reading_translation_inplace_hide
                    else R.string.reading_translation_inplace_show,
                ),
            )
        },
        onClick = { close(); menu.onToggleInPlace() },
        leadingIcon = {
            Icon(
                Icons.Outlined.Translate, contentDescription = null,
                tint = if (menu.inPlaceShown) MaterialTheme.colorScheme.primary
                else LocalContentColor.current,
            )
        },
    )
    // Twin requires a workspace that can split and a non-compact layout, as decided when the state
    // was built.
    if (menu.twinAvailable) {
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(
                        if (menu.twinShown) R.string.reading_translation_twin_hide
                        else R.string.reading_translation_twin_show,
                    ),
                )
            },
            onClick = { close(); menu.onToggleTwin() },
            leadingIcon = {
                Icon(
                    Icons.Outlined.VerticalSplit, contentDescription = null,
                    tint = if (menu.twinShown) MaterialTheme.colorScheme.primary
                    else LocalContentColor.current,
                )
            },
        )
    }
    // Present only when onRedo is non-null, meaning the session was wanted when the state was
    // built.
    menu.onRedo?.let { redo ->
        DropdownMenuItem(
            text = { Text(stringResource(R.string.reading_translation_redo)) },
            onClick = { close(); redo() },
            leadingIcon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
        )
    }
    // The settings entry is always present and comes last.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.reading_translation_settings)) },
        onClick = { close(); menu.onOpenSettings() },
        leadingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
    )
}
