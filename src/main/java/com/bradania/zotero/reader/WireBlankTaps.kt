package com.bradania.zotero.reader

import androidx.compose.runtime.State

/**
 * Wire every controller's blank-surface tap to the workspace, so a tap on any
 * pane toggles this window's chrome or footer panel.
 */
internal fun wireBlankTaps(paneControllers: List<ReaderController>, workspace: ReaderWorkspace, compact: Boolean, talkBackNow: State<Boolean>) {
    for (controller in paneControllers) {
        // The handler reads TalkBack, mode, tool and find state at tap time, so later changes
        // apply without rewiring. Assigning replaces any handler the controller already had.
        controller.onBlankTap = { swipeTurnIntent ->
            val tap = ReaderPageTap(
                stylus = swipeTurnIntent,
                talkBackRunning = talkBackNow.value,
                isReadingMode = controller.readingMode,
                toolArmed = controller.armedTool != null,
                findActive = controller.find.active,
            )
            if (ReaderChromeLayout.pageTapTogglesChrome(tap)) {
                // The tap shows or hides the full chrome.
                workspace.toggleChrome()
            } else {
                // Otherwise the tap toggles the footer panel, shown by default except on compact hosts.
                workspace.toggleFooter(defaultVisible = !compact)
            }
        }
    }
}
