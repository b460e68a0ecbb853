package com.bradania.zotero.billing

import android.content.Context
import com.bradania.zotero.similar.MultilingualEmbedding

/**
 * Whether the passage model runs on this device.
 */
fun passagesRunHere(context: Context): Boolean = MultilingualEmbedding.runsHere(context)
