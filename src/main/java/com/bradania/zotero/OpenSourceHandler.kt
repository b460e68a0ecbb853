package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.ReaderWorkspace
import kotlinx.coroutines.launch

/** Forwards an open from a [NoteSource] with its parameters to the activity's open sequence. */
internal class OpenSourceHandler(
    private val activity: MainActivity,
    private val scope: BoxScope,
    private val compactWindow: State<Boolean>,
    private val reader: MutableState<ReaderWorkspace?>,
) : (NoteSource, String?, Analytics.OpenVia, (String?) -> Unit) -> Unit {
    /**
     * Being a function-type instance, it fits where a four-argument open callback is expected;
     * onDone goes to openSource unchanged and is never called here.
     */
    override fun invoke(
        source: NoteSource,
        value: String?,
        via: Analytics.OpenVia,
        onDone: (String?) -> Unit,
    ) {
        // The value is the quote to reveal; the open runs on the activity's lifecycle.
        activity.lifecycleScope.launch {
            openSource(activity, source, source.toTarget(value), via, onDone, scope, compactWindow, reader)
        }
    }
}
