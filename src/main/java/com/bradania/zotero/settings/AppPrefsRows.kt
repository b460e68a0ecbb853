/*
 * Builds the settings sections that are stored in AppPrefs: general, privacy, reader, annotations
 * and data. Each function only emits rows; where they go is decided by whoever calls them. Almost
 * every row shows the current AppPrefs value and passes a setter reference as its callback. There
 * are three exceptions. The analytics switch writes through Observability. The hide-scope toggles
 * rebuild a set. The data section's import row sends a LibraryAction instead of writing a
 * preference. The only local state is the flag that opens the toolbar dialog.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.library.LibraryAction
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.reader.FindTintColor
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ShelfCardActivation
import com.bradania.zotero.reader.SplitRestore
import com.bradania.zotero.reader.StylusButtonAction
import com.bradania.zotero.reader.ToolbarCustomizeDialog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.Appearance
import com.bradania.zotero.ui.DeviceClass
import com.bradania.zotero.ui.DeviceRoleChoice

/*
 * The rows of the settings that AppPrefs keeps: each shows the stored value and writes a change
 * through its AppPrefs setter, which the app reads back at its next start.
 */

/** A heading over a group of rows. */
@Composable
private fun GroupHeading(text: String) {
    // The top padding separates a heading from the group above it; the heading adds no other
    // spacing.
    Text(text, modifier = Modifier.padding(top = 14.dp), style = MaterialTheme.typography.titleSmall)
}

/** General: the app's appearance, the device type with its layout, and E-ink mode. */
@Composable
internal fun GeneralPrefRows() {
    // Each option pairs a stored Appearance value with its label, and the row highlights whichever
    // value AppPrefs.appearance currently holds.
    ChoiceRow(
        title = stringResource(R.string.settings_appearance),
        options = listOf(
            Appearance.SYSTEM to stringResource(R.string.settings_appearance_system),
            Appearance.LIGHT to stringResource(R.string.settings_appearance_light),
            Appearance.DARK to stringResource(R.string.settings_appearance_dark),
        ),
        selected = AppPrefs.appearance,
        onSelect = AppPrefs::updateAppearance,
    )
    // AUTO has its own label resource, separate from the mobile and desktop ones.
    ChoiceRow(
        title = stringResource(R.string.settings_device_role),
        footer = stringResource(R.string.settings_device_role_detail),
        options = listOf(
            DeviceRoleChoice.AUTO to stringResource(R.string.device_role_auto_is),
            DeviceRoleChoice.MOBILE to stringResource(R.string.device_role_mobile),
            DeviceRoleChoice.DESKTOP to stringResource(R.string.device_role_desktop),
        ),
        selected = AppPrefs.deviceRoleChoice,
        onSelect = AppPrefs::updateDeviceRoleChoice,
    )
    // The detected device class names the screen that the role's factory layout is fitted to.
    val deviceClass = when (AppPrefs.deviceClass) {
        // The when is an expression over DeviceClass, so it must cover every class; adding a class
        // needs a branch and a string here too.
        DeviceClass.PHONE -> R.string.device_class_phone
        DeviceClass.TABLET -> R.string.device_class_tablet
        DeviceClass.E_INK -> R.string.device_class_eink
    }
    // The row's title is the detected device class, and its button calls applyRoleLayout with no
    // arguments.
    ActionRow(
        title = stringResource(deviceClass),
        description = stringResource(R.string.settings_device_layout_detail),
        action = stringResource(R.string.settings_device_layout_action),
        onClick = AppPrefs::applyRoleLayout,
    )
    // The E-ink switch reads einkOptimized and writes through updateEinkOptimized.
    ToggleRow(
        title = stringResource(R.string.settings_eink),
        footer = stringResource(R.string.settings_eink_detail),
        checked = AppPrefs.einkOptimized,
        onCheckedChange = AppPrefs::updateEinkOptimized,
    )
}

/** General's privacy group: the usage-data switch, which starts or stops analytics at once. */
@Composable
internal fun UsageDataRow() {
    // GroupHeading adds top padding, so the privacy group stands apart from whatever the caller
    // placed before it.
    GroupHeading(stringResource(R.string.settings_privacy_section))
    // The switch shows AppPrefs.analyticsSharing but writes through Observability.setSharing, so
    // it moves only if that call changes the same preference.
    ToggleRow(
        title = stringResource(R.string.privacy_analytics_title),
        footer = stringResource(R.string.privacy_analytics_body),
        checked = AppPrefs.analyticsSharing,
        onCheckedChange = Observability::setSharing,
    )
    // This note stays visible whether sharing is on or off.
    Text(
        stringResource(R.string.privacy_analytics_note),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Reader: how pages look and move, how papers open, the hand the tools sit on, and the tool
 * rail's customizer.
 */
@Composable
internal fun ReaderPrefRows() {
    // Dark PDF pages is a plain on/off preference with its own detail footer.
    ToggleRow(
        title = stringResource(R.string.settings_dark_pdf),
        footer = stringResource(R.string.settings_dark_pdf_detail),
        checked = AppPrefs.darkPdfPages,
        onCheckedChange = AppPrefs::updateDarkPdfPages,
    )
    // Uses the same Appearance values as the app-wide row, but SYSTEM is labelled as following the
    // app and the value is stored separately in readingAppearance.
    ChoiceRow(
        title = stringResource(R.string.settings_reading_appearance),
        footer = stringResource(R.string.settings_reading_appearance_detail),
        options = listOf(
            Appearance.SYSTEM to stringResource(R.string.settings_reading_appearance_follow),
            Appearance.LIGHT to stringResource(R.string.settings_appearance_light),
            Appearance.DARK to stringResource(R.string.settings_appearance_dark),
        ),
        selected = AppPrefs.readingAppearance,
        onSelect = AppPrefs::updateReadingAppearance,
    )
    // Clean screen is a plain on/off preference stored in readingCleanScreen.
    ToggleRow(
        title = stringResource(R.string.settings_reading_clean_screen),
        footer = stringResource(R.string.settings_reading_clean_screen_detail),
        checked = AppPrefs.readingCleanScreen,
        onCheckedChange = AppPrefs::updateReadingCleanScreen,
    )
    // There is one option for each ScrollMode value listed, and they appear in this order.
    ChoiceRow(
        title = stringResource(R.string.settings_scroll_mode),
        footer = stringResource(R.string.settings_scroll_mode_detail),
        options = listOf(
            ScrollMode.VERTICAL to stringResource(R.string.settings_scroll_vertical),
            ScrollMode.HORIZONTAL to stringResource(R.string.settings_scroll_horizontal),
            ScrollMode.PAGED to stringResource(R.string.settings_scroll_paged),
        ),
        selected = AppPrefs.scrollMode,
        onSelect = AppPrefs::updateScrollMode,
    )
    // The stored value is a Boolean: false opens papers as PDF and true opens them in reading
    // mode.
    ChoiceRow(
        title = stringResource(R.string.settings_default_open),
        footer = stringResource(R.string.settings_default_open_detail),
        options = listOf(
            false to stringResource(R.string.settings_default_open_pdf),
            true to stringResource(R.string.reader_reading_mode),
        ),
        selected = AppPrefs.defaultOpenReading,
        onSelect = AppPrefs::updateDefaultOpenReading,
    )
    // false stores the single-pane layout and true the dual-pane one.
    ChoiceRow(
        title = stringResource(R.string.settings_default_layout),
        footer = stringResource(R.string.settings_default_layout_detail),
        options = listOf(
            false to stringResource(R.string.settings_layout_single),
            true to stringResource(R.string.settings_layout_dual),
        ),
        selected = AppPrefs.defaultDualPane,
        onSelect = AppPrefs::updateDefaultDualPane,
    )
    // Each policy has its own explanation; the chosen one's stands under the choice.
    val splitRestore = AppPrefs.splitRestore
    // The current value is read once into splitRestore, so both the footer and the highlighted
    // option come from that same value.
    ChoiceRow(
        title = stringResource(R.string.settings_split_restore),
        footer = stringResource(
            when (splitRestore) {
                // This when is exhaustive over SplitRestore, so a new policy needs its own detail
                // string.
                SplitRestore.REMEMBER_COMPANION -> R.string.settings_split_restore_remember_detail
                SplitRestore.FOCUS_PLUS_NEXT -> R.string.settings_split_restore_focus_next_detail
            },
        ),
        options = listOf(
            SplitRestore.REMEMBER_COMPANION to stringResource(R.string.settings_split_restore_remember),
            SplitRestore.FOCUS_PLUS_NEXT to stringResource(R.string.settings_split_restore_focus_next),
        ),
        selected = splitRestore,
        onSelect = AppPrefs::updateSplitRestore,
    )
    // Chooses whether a shelf card activates the active pane or both panes; the value is stored in
    // shelfCardActivation.
    ChoiceRow(
        title = stringResource(R.string.settings_shelf_activation),
        footer = stringResource(R.string.settings_shelf_activation_detail),
        options = listOf(
            ShelfCardActivation.ACTIVE_PANE to stringResource(R.string.settings_shelf_activation_active),
            ShelfCardActivation.BOTH_PANES to stringResource(R.string.settings_shelf_activation_both),
        ),
        selected = AppPrefs.shelfCardActivation,
        onSelect = AppPrefs::updateShelfCardActivation,
    )
    // The left-handed switch writes through updateLeftHanded.
    ToggleRow(
        title = stringResource(R.string.settings_left_handed),
        footer = stringResource(R.string.settings_left_handed_detail),
        checked = AppPrefs.leftHanded,
        onCheckedChange = AppPrefs::updateLeftHanded,
    )
    // The dialog's open flag lives only in this composition, not in AppPrefs, so it starts as
    // false whenever these rows are composed again.
    var customize by remember { mutableStateOf(false) }
    // The trailing lambda is the ActionRow's click, which only opens the dialog.
    ActionRow(
        title = stringResource(R.string.settings_toolbar),
        description = stringResource(R.string.settings_toolbar_detail),
        action = stringResource(R.string.settings_toolbar_open),
    ) { customize = true }
    // Dismissing clears the flag, which removes the dialog on the next composition.
    if (customize) ToolbarCustomizeDialog(onDismiss = { customize = false })
}

/** Reader: find's scope and tint, what "hide" hides, sticky-note panels and the stylus. */
@Composable
internal fun AnnotationPrefRows() {
    // Controls whether find covers sticky notes only, stored in findStickyOnly.
    ToggleRow(
        title = stringResource(R.string.settings_find_sticky_only),
        footer = stringResource(R.string.settings_find_sticky_only_detail),
        checked = AppPrefs.findStickyOnly,
        onCheckedChange = AppPrefs::updateFindStickyOnly,
    )
    // The options follow FindTintColor's declaration order, and each entry supplies its own label
    // resource.
    ChoiceRow(
        title = stringResource(R.string.settings_find_tint),
        footer = stringResource(R.string.settings_find_tint_detail),
        options = FindTintColor.entries.map { it to stringResource(it.label) },
        selected = AppPrefs.findTintColor,
        onSelect = AppPrefs::updateFindTintColor,
    )
    // The annotation group below holds the hide-scope toggles and the sticky-panel switch.
    GroupHeading(stringResource(R.string.settings_annotations))
    // This label sits above the three hide toggles, which have no heading of their own.
    Text(stringResource(R.string.settings_hide_scope), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp))
    // scope is read once, and each toggle builds the new set from it. For example, with MARKUP
    // hidden, turning INK on stores MARKUP and INK, and turning MARKUP off stores an empty set.
    val scope = AppPrefs.hideScope
    // The order of this list sets the order of the toggle rows.
    listOf(
        ReaderController.HideOption.MARKUP to R.string.settings_hide_markup,
        ReaderController.HideOption.STICKY to R.string.settings_hide_sticky,
        ReaderController.HideOption.INK to R.string.settings_hide_ink,
    ).forEach { (option, label) ->
        ToggleRow(
            title = stringResource(label),
            checked = option in scope,
        ) { on -> AppPrefs.updateHideScope(if (on) scope + option else scope - option) }
    }
    // A single detail text covers all three toggles rather than one footer per row.
    Text(
        stringResource(R.string.settings_hide_scope_detail),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Chooses whether several sticky-note panels can be open at once.
    ToggleRow(
        title = stringResource(R.string.settings_sticky_multi_panel),
        footer = stringResource(R.string.settings_sticky_multi_panel_detail),
        checked = AppPrefs.stickyPanelMultiOpen,
        onCheckedChange = AppPrefs::updateStickyPanelMultiOpen,
    )
    // The stylus group follows, with the ink-only switch and the button action.
    GroupHeading(stringResource(R.string.settings_stylus))
    // When on, ink is limited to the stylus; the value is stored in stylusOnlyInk.
    ToggleRow(
        title = stringResource(R.string.settings_stylus_only),
        footer = stringResource(R.string.settings_stylus_only_detail),
        checked = AppPrefs.stylusOnlyInk,
        onCheckedChange = AppPrefs::updateStylusOnlyInk,
    )
    // The options follow StylusButtonAction's declaration order, and each entry carries its label.
    ChoiceRow(
        title = stringResource(R.string.settings_stylus_button),
        footer = stringResource(R.string.settings_stylus_button_detail),
        options = StylusButtonAction.entries.map { it to stringResource(it.label) },
        selected = AppPrefs.stylusButtonAction,
        onSelect = AppPrefs::updateStylusButtonAction,
    )
}

/**
 * Data: the resolution figures are exported at, handwriting sync, and the library archive's
 * import, which [onLibraryAction] hands to the library screen.
 */
@Composable
internal fun DataPrefRows(onLibraryAction: ((LibraryAction) -> Unit)?) {
    // This heading starts the data section, before the export resolution choice.
    GroupHeading(stringResource(R.string.extract_settings_dpi))
    // Each DPI value serves as its own label, so a choice of 300 reads "300". The list comes from
    // AppPrefs.FIGURE_DPI_CHOICES.
    ChoiceRow(
        title = stringResource(R.string.extract_settings_dpi_resolution),
        footer = stringResource(R.string.extract_settings_dpi_detail),
        options = AppPrefs.FIGURE_DPI_CHOICES.map { it to it.toString() },
        selected = AppPrefs.figureDpi,
        onSelect = AppPrefs::updateFigureDpi,
    )
    // Handwriting sync is a plain switch stored in inkSyncEnabled.
    ToggleRow(
        title = stringResource(R.string.settings_ink_sync),
        footer = stringResource(R.string.settings_ink_sync_detail),
        checked = AppPrefs.inkSyncEnabled,
        onCheckedChange = AppPrefs::updateInkSyncEnabled,
    )
    // The archive belongs to the library account's library, whose screen takes the action.
    if (onLibraryAction != null && BradaniaEdition.current.hasLibraryAccount) {
        // The row shows only when both conditions hold, so a null callback hides it even in an
        // edition that has a library account.
        ActionRow(
            title = stringResource(R.string.settings_import_archive),
            description = stringResource(R.string.settings_import_archive_detail),
            action = stringResource(R.string.import_button),
        ) { onLibraryAction(LibraryAction.ImportArchive) }
    }
}
