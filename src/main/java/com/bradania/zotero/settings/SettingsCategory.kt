/*
 * Defines the fixed set of Settings sidebar sections as an enum, each pairing a string resource id
 * with a Material icon. The order of declaration is the order the sidebar shows, because shown
 * filters entries without sorting them. AI is the only conditional entry: shown drops it when
 * aiOffered is false and otherwise returns every entry.
 */
package com.bradania.zotero.settings

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector
import com.bradania.zotero.R

/**
 * The Settings sidebar's categories, each with its label and icon.
 */
internal enum class SettingsCategory(@StringRes val label: Int, val icon: ImageVector) {
    /**
     * Declared first, so it leads the sidebar list; moving a constant moves its row in the
     * sidebar.
     */
    GENERAL(R.string.settings_general, Icons.Outlined.Tune),

    READER(R.string.settings_reader, Icons.AutoMirrored.Outlined.MenuBook),

    TRANSLATION(R.string.settings_category_translation, Icons.Outlined.Translate),

    /** Hidden by [shown] unless AI is offered. */
    AI(R.string.settings_category_ai, Icons.Outlined.AutoAwesome),

    SYNC(R.string.settings_sync_backup, Icons.Outlined.Sync),

    PURCHASE(R.string.settings_purchase, Icons.Outlined.ShoppingCart),

    DATA(R.string.settings_data, Icons.Outlined.Storage),

    GUIDE(R.string.settings_guide, Icons.Outlined.AutoStories),

    FAQ(R.string.settings_faq, Icons.AutoMirrored.Outlined.HelpOutline),

    TROUBLESHOOTING(R.string.settings_troubleshooting, Icons.Outlined.Build),

    /**
     * Its label comes from desktop_row, a string outside the settings_ group, so renaming that
     * string affects this row too.
     */
    DESKTOP(R.string.desktop_row, Icons.Outlined.Laptop),

    ABOUT(R.string.settings_about, Icons.Outlined.Info);

    /**
     * Example: shown(false) returns the twelve entries minus AI, eleven in all. shown(true)
     * returns all twelve in declaration order. Each call builds a new list.
     */
    companion object {
        /** What the sidebar lists: every category, leaving out AI unless it is offered. */
        fun shown(aiOffered: Boolean): List<SettingsCategory> =
            entries.filter { aiOffered || it != AI }
    }
}
