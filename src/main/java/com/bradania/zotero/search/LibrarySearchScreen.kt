package com.bradania.zotero.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.CrossPaperNotes
import com.bradania.zotero.ai.NoteOrganizeDialog
import com.bradania.zotero.handwriting.HandwritingSearch
import java.io.File
import kotlinx.coroutines.launch

/**
 * Search across every paper on the device: the typed words are looked up in [index]'s page text,
 * the annotations' text and comments, or the recognized handwriting, as the chosen [SearchScope]
 * says. The index is brought up to date when the screen opens; a tap on a hit opens its page.
 * [onOpenThemes] opens the themes, where a theme saved from the organized notes shows.
 */
@Composable
fun LibrarySearchScreen(
    index: LibraryTextIndex,
    onBack: () -> Unit,
    onOpenHit: (path: String, pageIndex: Int) -> Unit,
    resolveTitle: (path: String) -> String = { File(it).nameWithoutExtension },
    onOpenThemes: (() -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    val scope = remember { mutableStateOf(SearchScope.TEXT) }
    // Null once the index has caught up with the files on the device.
    var indexing by remember { mutableStateOf<Pair<Int, Int>?>(0 to 0) }
    var hits by remember { mutableStateOf<List<LibraryTextIndex.Hit>>(emptyList()) }
    var searched by remember { mutableStateOf(false) }
    // The notes handed to the organize dialog; null while it is closed.
    var organizing by remember { mutableStateOf<CrossPaperNotes.Notes?>(null) }
    val coroutines = rememberCoroutineScope()
    // System Back leaves the search as its back arrow does.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    // Handwriting search hears of each opening (it reports once when the device has no engine).
    LaunchedEffect(Unit) { HandwritingSearch.noteSearchOpened(context) }
    LaunchedEffect(index) {
        index.refresh { done, total -> indexing = done to total }
        indexing = null
    }
    // A new query, scope or a finished indexing pass runs the search again.
    LaunchedEffect(query, scope.value, indexing == null) {
        if (indexing != null || query.isBlank()) {
            hits = emptyList(); searched = false; return@LaunchedEffect
        }
        hits = when (scope.value) {
            SearchScope.TEXT -> index.search(query)
            SearchScope.NOTES -> index.searchAnnotations(query)
            // Ink hits show their display page, 0-based as page hits are.
            SearchScope.HANDWRITING -> index.searchInk(query).map {
                LibraryTextIndex.Hit(path = it.path, pageIndex = it.displayPage, snippet = it.snippet)
            }
        }
        searched = true
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.safeDrawingPadding().fillMaxSize().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsLibrarySearchScreenKt.settingsBackIcon)
                Text(stringResource(R.string.xsearch_title), style = MaterialTheme.typography.titleLarge)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = ComposableSingletonsLibrarySearchScreenKt.searchIcon,
                placeholder = ComposableSingletonsLibrarySearchScreenKt.xsearchHintText,
            )
            val scopeLabel = stringResource(R.string.xsearch_scope_a11y)
            Row(
                modifier = Modifier.padding(vertical = 8.dp).semantics { contentDescription = scopeLabel },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SearchScope.entries.forEach { entry ->
                    FilterChip(
                        selected = scope.value == entry,
                        onClick = { scope.value = entry },
                        label = { Text(stringResource(entry.label)) },
                    )
                }
            }
            // The notes of every paper on the device, grouped by AI.
            if (scope.value == SearchScope.NOTES) OutlinedButton(
                onClick = {
                    coroutines.launch {
                        organizing = CrossPaperNotes.collect(LibraryPdfsFunction(index), null, emptyList(), null, resolveTitle)
                    }
                },
                content = ComposableSingletonsLibrarySearchScreenKt.aiOrganizeButtonLabel,
            )
            indexing?.let { (done, total) ->
                Text(
                    if (total > 0) stringResource(R.string.xsearch_indexing_n, done.toString(), total.toString())
                    else stringResource(R.string.xsearch_indexing),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (searched && hits.isEmpty()) {
                Text(
                    stringResource(
                        if (scope.value == SearchScope.HANDWRITING) R.string.xsearch_handwriting_no_results
                        else R.string.xsearch_no_hits,
                    ),
                    modifier = Modifier.padding(vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The list is read once here: the lazy list may measure a newer state before the row is rebuilt.
            val shown = hits
            val row = HitRowContent(shown, null, onOpenHit, resolveTitle, scope)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(shown.size) { i -> row(this, i) }
                if (scope.value == SearchScope.HANDWRITING) item {
                    Text(
                        stringResource(R.string.xsearch_handwriting_footer),
                        modifier = Modifier.padding(vertical = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
    organizing?.let { notes ->
        NoteOrganizeDialog(
            notes,
            stringResource(R.string.xsearch_scope_all),
            // A note opens its paper, found by the file id its notes were collected under.
            onOpen = { note ->
                index.libraryPdfs().firstOrNull { it.name.removeSuffix(".pdf") == note.fileId }
                    ?.let { onOpenHit(it.absolutePath, note.page) }
            },
            onOpenThemes = onOpenThemes,
            onDismiss = { organizing = null },
        )
    }
}
