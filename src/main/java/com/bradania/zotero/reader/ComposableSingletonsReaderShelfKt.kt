/*
 * Holds two icon lambdas with localized content descriptions, kept in one object so each lambda is
 * built once and not on every recomposition.
 */
package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.edition.editionStringResource

internal object `ComposableSingletons$ReaderShelfKt` {
    internal val readerShelfAddIcon: @Composable () -> Unit =
        composableLambdaInstance(1691414822, false, @Composable {
            Icon(Icons.Outlined.Add, stringResource(R.string.reader_shelf_add))
        }) as @Composable () -> Unit

    /** The shelf's library button, after the last open paper. */
    internal val homeLibraryTitleIcon: @Composable () -> Unit = @Composable {
        // The label comes from editionStringResource rather than stringResource, reusing the
        // library title text as the description.
        Icon(Icons.Outlined.LibraryBooks, contentDescription = editionStringResource(R.string.home_library_title))
    }
}
