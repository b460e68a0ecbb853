/*
 * Provides fixed icon lambdas for the reader's figure slot controls: previous, next, jump, close
 * and open structures. Each lambda is built once with the object and reused by every caller. Each
 * icon resolves a localized content description during composition, because no text accompanies it
 * here.
 */
package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

// Shared, state-free icon slots used by the reader's figure slot controls.
internal object ComposableSingletonsReaderFigureSlot {
    /**
     * Each lambda only draws an icon; the click handling belongs to whatever button hosts it.
     */
    val previousIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.ChevronLeft,
            contentDescription = stringResource(R.string.figure_slot_previous),
        )
    }

    val nextIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = stringResource(R.string.figure_slot_next),
        )
    }

    val jumpIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.OpenInNew,
            contentDescription = stringResource(R.string.figure_slot_jump),
        )
    }

    val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Close,
            contentDescription = stringResource(R.string.figure_slot_close),
        )
    }

    /**
     * Unlike the other icons here, its description comes from reader_structures_open rather than a
     * figure_slot string.
     */
    val openStructuresIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.ViewInAr,
            contentDescription = stringResource(R.string.reader_structures_open),
        )
    }
}
