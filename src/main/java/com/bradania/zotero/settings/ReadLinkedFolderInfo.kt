package com.bradania.zotero.settings

import android.content.Context
import com.bradania.zotero.filesync.LinkedFolderSaf

/** Reads the linked folder's display name and whether its access grant is still held. */
internal fun readLinkedFolderInfo(context: Context, chosen: String): Pair<String?, Boolean> =
    LinkedFolderSaf.displayName(context, chosen) to LinkedFolderSaf.hasGrant(context, chosen)
