/*
 * Builds one LibraryModel from the application context and the composable's coroutine scope, then
 * renders a FirstStepsCard for each of four fixed Progress values inside a dialog. Each card gets
 * its display from FirstStepsChecklist.Rule and the shared model, with callbacks that do nothing,
 * and both dismissing the dialog and the Close button call onClose.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Shows the first-steps card for several checklist states in a full-screen dialog.
 */
internal object FirstStepsProbe {
    const val EXTRA = "firstStepsProbe"

    @Composable
    fun Show(onClose: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Wrapped in remember so recompositions reuse the same model instead of building a new
        // client, and it takes the application context rather than the activity context.
        val model = remember { LibraryModel(ZoteroClient(context.applicationContext), context.applicationContext, scope) }
        // Four states: one item, three items, three items with the first flag set, and three items
        // with both flags set.
        val progresses = listOf(
            FirstStepsChecklist.Progress(listOf("A")),
            FirstStepsChecklist.Progress(listOf("A", "B", "C")),
            FirstStepsChecklist.Progress(listOf("A", "B", "C"), true),
            FirstStepsChecklist.Progress(listOf("A", "B", "C"), true, true),
        )
        // Turning off usePlatformDefaultWidth lets the fillMaxSize surface span the whole screen
        // instead of the platform's default dialog width.
        Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier.safeDrawingPadding().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.library_title), modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineMedium)
                    progresses.forEach { progress ->
                        val display = FirstStepsChecklist.Rule.display(progress)
                        FirstStepsCard(
                            display = display,
                            progress = progress,
                            model = model,
                            onOpenInReadingMode = remember { { _: ZoteroClient.RemoteDocument -> } },
                            onOpenSample = remember { { } },
                        )
                    }
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.padding(top = 16.dp),
                    ) {
                        Text("Close")
                    }
                }
            }
        }
    }
}
