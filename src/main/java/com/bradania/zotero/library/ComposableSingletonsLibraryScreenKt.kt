package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.bradania.zotero.R

/** Shared, state-free composable contents used by the library screen's buttons, fields and icons. */
internal object `ComposableSingletons$LibraryScreenKt` {

    /**
     * The RowScope receiver fits a row-shaped content slot such as a button's. Strings resolve
     * during composition, so they follow the current locale.
     */
    val `lambda$2138383214`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sample_open))
    }

    val `lambda$2119923628`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sign_in))
    }

    val `lambda$_482697915`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sign_in))
    }

    val `lambda$899759804`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_create_zotero_account))
    }

    val `lambda$833047701`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sample_open))
    }

    /**
     * A null content description makes the icon decorative, so accessibility services skip it. The
     * search hint text carries its meaning.
     */
    val `lambda$1601424439`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    val `lambda$367360152`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_search_hint))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so back keeps pointing toward the
     * start edge.
     */
    val `lambda$_1127168914`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            stringResource(R.string.library_back_to_sidebar)
        )
    }

    /**
     * A primary tint replaces the content color the icon would otherwise take from its container.
     */
    val `lambda$_1695604507`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ViewSidebar,
            stringResource(R.string.library_sidebar_toggle),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Bold weight sets this label apart from the plain labels.
     */
    val `lambda$900665141`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.library_selection_done),
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$_907083968`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Layers,
            stringResource(R.string.library_resume),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val `lambda$1335179767`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ManageSearch,
            stringResource(R.string.xsearch_title),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val `lambda$1190457216`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_confirm_title))
    }

    val `lambda$_1874425301`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_title))
    }

    val `lambda$620336559`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_authors))
    }

    val `lambda$_447129886`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_authors_hint))
    }

    val `lambda$1964728035`: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_year))
    }

    val `lambda$_1302559144`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_confirm_action))
    }

    val `lambda$759021482`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_open_existing))
    }

    val `lambda$_2036815917`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_discard))
    }
}
