/*
 * Receives one PDF through a share or open-with intent, runs the rename service on it in the
 * background and offers to save a copy under the computed name. The activity resolves the incoming
 * Uri and its display name, then hands both to the composable screen. The screen moves from
 * Working or Unreadable to Done, and saving copies the original bytes to a user-picked document
 * before closing.
 */
package com.bradania.zotero.rename

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.BradaniaTheme
import com.bradania.zotero.util.displayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Share/open-with target that renames one incoming PDF. */
class RenamePdfActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ACTION_SEND carries the file in EXTRA_STREAM and ACTION_VIEW in the intent data; any
        // other action gives null, which the screen shows as unreadable.
        val uri = incomingUri()
        // With no Uri the name falls back to DEFAULT_NAME, the same fallback passed to
        // displayName.
        val name = uri?.let { contentResolver.displayName(it, DEFAULT_NAME) } ?: DEFAULT_NAME
        // The close callback finishes the activity and serves both Cancel and the end of a save.
        setContent { BradaniaTheme { RenamePdfScreen(uri, name) { finish() } } }
    }

    private fun incomingUri(): Uri? = when (intent?.action) {
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }

    private companion object {
        const val DEFAULT_NAME = "paper.pdf"
    }
}

/**
 * 受け取った PDF をローカルでリネームし、結果名を見せる画面。
 * 結果名の決まった PDF だけをユーザが選んだ場所へ書き出させる([ActivityResultContracts.CreateDocument])。
 */
@Composable
internal fun RenamePdfScreen(uri: Uri?, originalName: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null Uri starts directly as Unreadable, so the effect below does no work and no loading
    // text is shown.
    var state by remember { mutableStateOf<RenameState>(
        if (uri == null) RenameState.Unreadable else RenameState.Working) }

    // Keyed on the Uri, so the read runs once per Uri and is cancelled if the screen leaves
    // composition.
    LaunchedEffect(uri) {
        if (uri == null) return@LaunchedEffect
        // Service creation, opening the descriptor and PDF parsing run on the IO dispatcher;
        // runCatching with getOrNull turns any exception, and a null descriptor, into null and
        // thus Unreadable.
        val outcome = withContext(Dispatchers.IO) { runCatching {
            val service = PaperRenameApp.service(context)
            // Opened read-only; use closes the descriptor whether outcome returns or throws.
            context.contentResolver.openFileDescriptor(uri, "r")
                ?.use { PdfiumPaperReader.outcome(it, originalName, service) }
        }.getOrNull() }
        state = if (outcome == null) RenameState.Unreadable else RenameState.Done(outcome)
    }

    // 名前が確定できたときだけ書き出し先を選ばせる。
    val finished = state as? RenameState.Done
    // Only a known filename that differs from the original yields a save name; null here hides the
    // Save button.
    val saveName = finished?.outcome?.takeUnless { it.filename == null || it.unchanged }?.filename
    // CreateDocument lets the user pick where the PDF is written, suggesting saveName; the
    // callback gets null when the picker is cancelled.
    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { target ->
        if (target != null && uri != null) scope.launch {
            val copied = withContext(Dispatchers.IO) {
                runCatching {
                    // The original bytes are copied as they are, so only the name differs; "wt"
                    // opens the target for writing with truncation.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        context.contentResolver.openOutputStream(target, "wt")?.use { input.copyTo(it) }
                    }
                }.isSuccess
            }
            // The rename is recorded only when the copy threw nothing, but the activity closes in
            // every case.
            if (copied) Analytics.featureUsed(Analytics.Feature.RENAME_APPLIED, Analytics.Via.MENU)
            onClose()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.safeDrawingPadding().fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(24.dp),
        ) {
            Text(stringResource(R.string.rename_intent_title),
                style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.rename_intent_description),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            Text(originalName,
                modifier = Modifier.padding(top = 20.dp),
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))

            // Unreadable and a Done outcome without a filename share the unidentified text;
            // otherwise unchanged names and new names get separate messages.
            Text(
                when (val s = state) {
                    RenameState.Working -> stringResource(R.string.library_loading)
                    RenameState.Unreadable -> stringResource(R.string.rename_result_unidentified)
                    is RenameState.Done -> {
                        val filename = s.outcome.filename
                        when {
                            filename == null -> stringResource(R.string.rename_result_unidentified)
                            s.outcome.unchanged -> stringResource(R.string.rename_result_unchanged)
                            else -> stringResource(R.string.rename_result_renamed, filename)
                        }
                    }
                },
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )

            Row(Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) }
                if (saveName != null) {
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { saver.launch(saveName) }) { Text(stringResource(R.string.rename_intent_save)) }
                }
            }
        }
    }
}
