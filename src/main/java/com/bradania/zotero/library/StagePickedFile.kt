package com.bradania.zotero.library

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stages a picked source at a known path, running the copy on the IO
 * dispatcher.
 */
internal suspend fun stagePickedFile(
    context: Context, uri: Uri, staged: File,
): Boolean = withContext(Dispatchers.IO) { copyPickedFile(context, uri, staged) }
