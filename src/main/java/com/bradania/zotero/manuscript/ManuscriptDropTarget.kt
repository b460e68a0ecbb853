/*
 * Lets a Compose screen take a manuscript file dragged in from another app, and shows an overlay
 * while such a drag hovers over it. `manuscriptDragAccepts` decides from the drag's MIME types
 * whether the target takes part at all. The modifier's `DragAndDropTarget` then sets the shared
 * `ManuscriptDropState.hovering` flag, which `ManuscriptDropOverlay` reads to show or hide itself.
 * On drop, `receive` takes the clip's first URI and checks the file name's format. It then reports
 * either the original URI, kept with a persistable read grant, or a copy kept in app storage.
 */
package com.bradania.zotero.manuscript

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptFormat

/** Whether a dragged item should be offered as a manuscript drop. */
fun manuscriptDragAccepts(mimeTypes: Set<String>): Boolean {
    // Items that carry a PDF are never offered as a manuscript.
    if (mimeTypes.any { it.substringBefore(';').trim().equals("application/pdf", ignoreCase = true) }) {
        // MIME parameters are stripped and case is ignored, so "Application/PDF; name=a" still
        // rejects the whole drag, even when another type in the set would be accepted.
        return false
    }
    // One accepted type is enough; an empty set is never accepted.
    return mimeTypes.any { ManuscriptFormat.acceptsDraggedType(it) }
}

/**
 * Makes a composable accept a dragged manuscript file: dropping one reports a readable reference
 * to it via [onManuscript], or its name via [onUnsupported] when its format is not recognised.
 */
@Composable
fun Modifier.manuscriptDropTarget(
    state: ManuscriptDropState,
    onManuscript: (Uri, String) -> Unit,
    onUnsupported: (String) -> Unit,
): Modifier {
    val context = LocalContext.current
    // A new target object is built whenever the state or either callback changes, so callers
    // passing fresh lambdas on each recomposition rebuild it each time.
    val target = remember(state, onManuscript, onUnsupported) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                state.hovering = true
            }

            override fun onExited(event: DragAndDropEvent) {
                state.hovering = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                state.hovering = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Hovering is cleared before the file is read, so the overlay hides whether or not
                // `receive` succeeds.
                state.hovering = false
                return receive(context, event.toAndroidDragEvent(), onManuscript, onUnsupported)
            }
        }
    }
    // When `shouldStartDragAndDrop` returns false, this drag delivers no events to the target, so
    // the overlay never appears for it.
    return dragAndDropTarget(
        shouldStartDragAndDrop = { event -> manuscriptDragAccepts(event.mimeTypes()) },
        target = target,
    )
}

/**
 * Takes the first URI of the dropped clip and reports how it was received. The file is kept by
 * its own URI when a persistable read permission can be taken, otherwise by a copy in app storage.
 */
private fun receive(
    context: Context,
    event: DragEvent,
    onDropped: (Uri, String) -> Unit,
    onUnsupported: (String) -> Unit,
): Boolean {
    val clip = event.clipData ?: return false
    // Items without a URI, such as plain text, are skipped. If no item has a URI, the drop returns
    // false and is not consumed.
    val uri = (0 until clip.itemCount).firstNotNullOfOrNull { index -> clip.getItemAt(index).uri }
        ?: return false

    val activity = context.findActivity()
    // Requesting drag permissions needs an `Activity`. When none is found or the request throws,
    // `granted` is null and reading relies on whatever access the URI already gives.
    val granted = activity?.let { runCatching { it.requestDragAndDropPermissions(event) }.getOrNull() }

    // The `finally` block releases the drag grant only after the name is read and any copy is
    // made, even if a callback throws.
    try {
        val filename = context.contentResolver.manuscriptName(uri)
        if (ManuscriptFormat.of(filename) == null) {
            onUnsupported(filename)
            // An unsupported file still counts as handled, so the drop is consumed after
            // `onUnsupported` has been told its name.
            return true
        }
        // A persistable permission first; only when that fails is a copy kept in app storage.
        val persistable = runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri
        }.getOrNull()
        // If both the grant and the copy fail, the drop returns false and `onDropped` is not
        // called.
        val stored = persistable ?: Manuscripts.keepCopy(context, uri, filename) ?: return false
        onDropped(stored, filename)
    } finally {
        granted?.release()
    }
    return true
}

/**
 * Walks the `ContextWrapper` chain, for example a themed wrapper around an `Activity`. It returns
 * null once a base context is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** The veil and label shown while a manuscript drag hovers over the drop target. */
@Composable
fun ManuscriptDropOverlay(state: ManuscriptDropState) {
    if (!state.hovering) return
    // Fills its parent and dims it with the scrim colour at 32% alpha, centring the label card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                .padding(horizontal = 28.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Outlined.NoteAdd,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.manuscript_drop_title),
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.manuscript_drop_detail),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
