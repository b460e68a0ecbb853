package com.bradania.zotero.zotero

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.FailureReason
import com.bradania.zotero.observability.Analytics.SignInOrigin
import com.bradania.zotero.observability.Analytics.SignInPage
import com.bradania.zotero.observability.Analytics.SignInVia

/** What leaving the sign-in screen reports, decided apart from composition. */
object ZoteroSignInExit {

  /** Going back from the key form to the sign-in page. */
  fun keyFormToPage(form: ApiKeySignInForm) {
    form.left()
  }

  /**
   * Leaving the screen: a key already checked in the form signs in; otherwise the open
   * key form or the sign-in page is cancelled.
   */
  fun leave(
    form: ApiKeySignInForm,
    keyFormUp: Boolean,
    pageFailure: FailureReason?,
    pageMs: Long?,
    shownPage: SignInPage?,
    signedIn: (ZoteroCredentials, Long?, SignInVia) -> Unit,
    cancelled: (FailureReason?, Long?, SignInVia) -> Unit,
  ) {
    // A checked key wins over an open form or a page failure, so leaving then signs in instead of
    // cancelling.
    when (val credentials = form.readOnly) {
      null -> if (keyFormUp) {
        form.left()
        // Closing the key form logs no analytics event here, unlike cancelPage. The page's failure
        // and time are still passed on.
        cancelled(pageFailure, pageMs, SignInVia.API_KEY)
      } else {
        cancelPage(form.origin, pageFailure, pageMs, shownPage, cancelled)
      }

      else -> signedIn(credentials, null, SignInVia.API_KEY) // No page time is reported for a key.
    }
  }

  /** Cancels the web sign-in, logging the cancel unless the page already failed. */
  fun cancelPage(origin: SignInOrigin, pageFailure: FailureReason?, pageMs: Long?, shownPage: SignInPage?, cancelled: (FailureReason?, Long?, SignInVia) -> Unit) {
    // A page that already failed is not logged as CANCELLED; its own reason goes to cancelled
    // instead.
    if (pageFailure == null) Analytics.authFailed(FailureReason.CANCELLED, origin, pageMs, shownPage)
    cancelled(pageFailure, pageMs, SignInVia.WEB)
  }
}
