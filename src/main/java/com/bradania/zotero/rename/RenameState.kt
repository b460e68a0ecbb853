/*
 * Screen progress: still reading, unreadable input, or a finished rename outcome.
 */
package com.bradania.zotero.rename

internal sealed class RenameState {
    object Working : RenameState()
    object Unreadable : RenameState()
    class Done(val outcome: PaperRenameService.Outcome) : RenameState()
}
