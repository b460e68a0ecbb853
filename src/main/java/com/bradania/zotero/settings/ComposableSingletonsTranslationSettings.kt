/*
 * Holds a fixed set of composable lambdas, each drawing one localized Text or one back-arrow Icon,
 * ready to pass straight into button, dialog and app-bar slots. Each entry is built once, when the
 * object is first used, and captures nothing. So Compose receives the same lambda instance on
 * every recomposition, which lets the slot it fills count as unchanged. Entries with a RowScope
 * receiver fit Row-based content slots such as a button's body. The plain () -> Unit entries fit
 * slots that have no such receiver, such as a dialog's text or a navigation icon.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$TranslationSettingsKt` {
    /**
     * The text is looked up through stringResource when the lambda composes, not when the object
     * loads, so it follows the current locale and configuration.
     */
    val settingsTranslationDownloadPauseLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_pause))
    }
    val settingsTranslationDownloadResumeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_resume))
    }
    val settingsTranslationTurnOnLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_turn_on))
    }
    val settingsTranslationRemoveLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove))
    }
    /**
     * Uses the same string as settingsTranslationRemoveConfirmLabel. Only the receiver differs,
     * and that decides whether it can fill a Row-scoped slot or a slot without a receiver.
     */
    val settingsTranslationRemoveConfirmText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_confirm))
    }
    /**
     * The error colour is read from MaterialTheme inside the lambda rather than captured once. So
     * it follows whatever theme is in effect where the label is placed, for example when switching
     * between light and dark colour schemes.
     */
    val readerDeleteLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_delete), color = androidx.compose.material3.MaterialTheme.colorScheme.error)
    }
    val settingsCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_cancel))
    }
    val settingsTranslationEngineRetryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_engine_retry))
    }
    val settingsTranslationSpeedRemeasureLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_speed_remeasure))
    }
    val readingTranslationRedoMessageText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reading_translation_redo_message))
    }
    val readingTranslationRedoConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reading_translation_redo_confirm))
    }
    /**
     * Uses the same string as settingsCancelLabel but is a separate lambda instance, so the two
     * entries are not equal by identity.
     */
    val spareSettingsCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_cancel))
    }
    /**
     * The AutoMirrored outlined arrow flips to point the other way in right-to-left layouts. Its
     * contentDescription comes from a string resource, so screen readers announce it in the
     * current language.
     */
    val settingsBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_back))
    }
    val commonCloseLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.common_close))
    }
    val settingsTranslationDownloadCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_cancel))
    }
    val settingsTranslationRemoveConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_confirm))
    }
    val actionCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.action_cancel))
    }
    /**
     * Has no receiver, like readingTranslationRedoMessageText and
     * readerTranslationRedoConfirmBodyText, so it can fill a dialog body slot that is not
     * Row-scoped.
     */
    val settingsTranslationRemoveBodyText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_body))
    }
    val settingsTranslationRetestLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_retest))
    }
    val readerTranslationRedoConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_translation_redo_confirm))
    }
    val readerTranslationRedoConfirmBodyText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_translation_redo_confirm_body))
    }
    /** The filled back arrow of the AI settings page inside the translation dialog. */
    val actionBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, contentDescription = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.action_back))
    }
    /**
     * Reads settings_close, which is a different resource from the common_close used by
     * commonCloseLabel, so the two labels may show different wording in a given locale.
     */
    val settingsCloseLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_close))
    }
}
