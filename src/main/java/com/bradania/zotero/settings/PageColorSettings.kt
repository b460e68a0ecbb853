/*
 * Builds the Settings row for choosing the page colour. It gathers localized strings into a
 * PageColorWords bundle, then passes the stored AppPrefs.pageColor and the
 * AppPrefs.updatePageColor method to PageColorPicker, which reports the user's choice back through
 * it.
 */
package com.bradania.zotero.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.ui.PageColorPicker
import com.bradania.zotero.ui.PageColorWords

/**
 * The page colour editor in Settings, editing the [PageColor] stored in [AppPrefs].
 */
@Composable
internal fun PageColorRow() {
    // All texts are read during composition with stringResource, so the bundle uses the current
    // configuration's language.
    val words = PageColorWords(
        title = stringResource(R.string.settings_page_color),
        footer = stringResource(R.string.settings_page_color_footer),
        readable = stringResource(R.string.settings_page_color_readable),
        ok = stringResource(R.string.common_ok),
        cancel = stringResource(R.string.settings_cancel),
        name = nameOf(),
    )
    // The picker gets the stored value plus a reference to the update method, so a choice is
    // written to preferences as soon as the picker calls onChoose.
    PageColorPicker(
        current = AppPrefs.pageColor,
        words = words,
        touch = true,
        onChoose = AppPrefs::updatePageColor,
    )
}

/**
 * Reads all five names up front because stringResource is composable and cannot be called inside
 * the plain lambda it returns. The lambda only picks among the captured strings.
 */
@Composable
private fun nameOf(): (PageColor.Kind) -> String {
    val paper = stringResource(R.string.settings_page_color_paper)
    val sepia = stringResource(R.string.settings_page_color_sepia)
    val green = stringResource(R.string.settings_page_color_green)
    val gray = stringResource(R.string.settings_page_color_gray)
    val custom = stringResource(R.string.settings_page_color_custom)
    // The when has no else branch, so adding a new PageColor.Kind stops this from compiling until
    // the new kind gets a name.
    return { kind ->
        when (kind) {
            PageColor.Kind.PAPER -> paper
            PageColor.Kind.SEPIA -> sepia
            PageColor.Kind.GREEN -> green
            PageColor.Kind.GRAY -> gray
            PageColor.Kind.CUSTOM -> custom
        }
    }
}
