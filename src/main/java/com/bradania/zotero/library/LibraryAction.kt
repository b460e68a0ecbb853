/*
 * Actions the library screen can request; only SignIn carries data, namely its origin and whether
 * to add an account.
 */
package com.bradania.zotero.library

import com.bradania.zotero.observability.Analytics

sealed interface LibraryAction {
    data class SignIn(val origin: Analytics.SignInOrigin, val addAccount: Boolean = false) : LibraryAction
    data object AcrossPapers : LibraryAction
    data object ImportArchive : LibraryAction
    data object ExportArchive : LibraryAction
}
