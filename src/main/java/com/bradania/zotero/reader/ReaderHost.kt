package com.bradania.zotero.reader

/**
 * The callbacks the app shell hands to the embedded reader for everything outside the reader itself: switching to another open paper,
 * going back to the library, and opening the shell's settings screens.
 *
 * Pass `null` for the [ReaderHost] and the reader drops the inter-paper actions (shelf, next/previous paper, back to the library).
 */
class ReaderHost(
    /** Switches this workspace to a different open paper. */
    val onSwitchPaper: (OpenPaper) -> Unit,
    /** Goes back to the library from the reader. */
    val onBackToLibrary: () -> Unit,
    /** Hands a search query to the library. Null → no library search from the reader. */
    val onSearchLibrary: ((String) -> Unit)? = null,
    /** Opens the shell's file-sync settings. Null → not offered. */
    val onOpenFileSyncSettings: (() -> Unit)? = null,
    /** Opens the platform document picker to choose a local PDF. Null → not offered. */
    val onOpenLocalPdf: (() -> Unit)? = null,
    /** Opens the app's AI settings. Null → not offered. */
    val onOpenAISettings: (() -> Unit)? = null,
)
