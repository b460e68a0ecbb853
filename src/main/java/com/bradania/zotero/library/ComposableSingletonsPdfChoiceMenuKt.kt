/*
 * Keeps shared composable pieces for a PDF choice list: an OK label typed as RowScope content, a
 * plain Text naming the other PDFs, and two outlined Material icons.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal object ComposableSingletonsPdfChoiceMenuKt {
    internal val commonOkLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.common_ok))
    }

    /**
     * Unlike the RowScope label above, these lambdas take no receiver, so they fit slots that
     * expect plain composable content.
     */
    internal val readerOtherPdfsText: @Composable() (() -> Unit) = {
        Text(text = stringResource(id = R.string.reader_other_pdfs))
    }

    /**
     * contentDescription is null, so accessibility services skip this icon and rely on nearby text
     * for meaning.
     */
    internal val pictureAsPdfIcon: @Composable() (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.PictureAsPdf, contentDescription = null)
    }

    internal val chevronRightIcon: @Composable() (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null)
    }
}
