/*
 * Holds fixed composable lambdas for the library screen's labels, hints, titles and icons. Each
 * lambda is stored once in a val, so callers pass the same instance instead of building a new
 * lambda on every recomposition. None of them read state. Text comes from string resources looked
 * up when the lambda runs, so it follows the current locale and configuration. Lambdas with a
 * RowScope receiver fit row-scoped content slots, and the plain ones fit icon, placeholder, label
 * and title slots.
 */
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
     * The RowScope receiver goes unused in the body; it only matches the type of the slot this
     * lambda is handed to.
     */
    val librarySampleOpenLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sample_open))
    }

    val librarySignInLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sign_in))
    }

    /**
     * Renders exactly the same text as librarySignInLabel; the two are separate instances with
     * identical output.
     */
    val spareLibrarySignInLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sign_in))
    }

    val libraryCreateZoteroAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_create_zotero_account))
    }

    val spareLibrarySampleOpenLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_sample_open))
    }

    /**
     * The content description is null, so accessibility services treat this icon as decorative and
     * announce nothing for it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    val librarySearchHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_search_hint))
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, so the arrow points backward in
     * reading order; the string gives it a spoken description.
     */
    val libraryBackToSidebarIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            stringResource(R.string.library_back_to_sidebar)
        )
    }

    /**
     * The tint replaces the default content colour with the theme's primary colour, which is read
     * at composition, so the icon follows theme changes.
     */
    val librarySidebarToggleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ViewSidebar,
            stringResource(R.string.library_sidebar_toggle),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * This is the only label here given bold weight; every other Text keeps its default weight.
     */
    val librarySelectionDoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.library_selection_done),
            fontWeight = FontWeight.Bold
        )
    }

    val libraryResumeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Layers,
            stringResource(R.string.library_resume),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Reuses the xsearch_title string as its accessibility description rather than a
     * library-specific one.
     */
    val xsearchTitleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ManageSearch,
            stringResource(R.string.xsearch_title),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Has no style of its own, so its look comes from the surrounding LocalTextStyle that the
     * hosting slot provides.
     */
    val libraryAddConfirmTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_confirm_title))
    }

    val libraryAddFieldTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_title))
    }

    val libraryAddFieldAuthorsText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_authors))
    }

    val libraryAddFieldAuthorsHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_authors_hint))
    }

    val libraryAddFieldYearText: @Composable () -> Unit = {
        Text(stringResource(R.string.library_add_field_year))
    }

    /**
     * Like the other RowScope labels, this holds only the text; the caller's button supplies the
     * click handling.
     */
    val libraryAddConfirmActionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_confirm_action))
    }

    val libraryAddOpenExistingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_open_existing))
    }

    val libraryAddDiscardLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.library_add_discard))
    }
}
