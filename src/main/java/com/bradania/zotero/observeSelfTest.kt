package com.bradania.zotero

import androidx.compose.runtime.MutableState

/** Takes the self-test state but does no work with it. */
internal fun observeSelfTest(activity: MainActivity, selfTest: MutableState<String?>) {
}
