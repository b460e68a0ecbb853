package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable

/**
 * Every lambda here captures nothing and reads only string resources and the theme, so one shared
 * instance per val serves all callers instead of a new lambda each recomposition.
 */
internal object `ComposableSingletons$TranslationSettingsKt` {
    val `lambda$806967098`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_pause))
    }
    val `lambda$-677439555`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_resume))
    }
    val `lambda$643201413`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_turn_on))
    }
    val `lambda$-62044098`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove))
    }
    /**
     * No RowScope receiver, so this fits slots typed as plain composable content, unlike the
     * button labels around it.
     */
    val `lambda$-1563586882`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_confirm))
    }
    /**
     * Colored from the theme's error color, so it follows the active color scheme rather than a
     * fixed color.
     */
    val `lambda$1714566710`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_delete), color = androidx.compose.material3.MaterialTheme.colorScheme.error)
    }
    val `lambda$2100429112`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_cancel))
    }
    val `lambda$1431862255`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_engine_retry))
    }
    val `lambda$1383564453`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_speed_remeasure))
    }
    val `lambda$1100175357`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reading_translation_redo_message))
    }
    val `lambda$928771461`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reading_translation_redo_confirm))
    }
    val `lambda$1346660163`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_cancel))
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts. The content description gives screen
     * readers a label for this icon-only control.
     */
    val `lambda$-1929982608`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_back))
    }
    val `lambda$-363427842`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.common_close))
    }
    val `lambda$1873910342`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_download_cancel))
    }
    val `lambda$-1049627127`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_confirm))
    }
    val `lambda$522938104`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.action_cancel))
    }
    val `lambda$-1204877541`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_remove_body))
    }
    val `lambda$297316618`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_translation_retest))
    }
    val `lambda$-838461206`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_translation_redo_confirm))
    }
    val `lambda$1659430067`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.reader_translation_redo_confirm_body))
    }
    /** The filled back arrow of the AI settings page inside the translation dialog. */
    val `lambda$-2026115487`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, contentDescription = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.action_back))
    }
    val `lambda$-417551096`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.bradania.zotero.R.string.settings_close))
    }
}
