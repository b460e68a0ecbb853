package com.bradania.zotero.zotero

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.FailureReason
import com.bradania.zotero.observability.Analytics.SignInOrigin
import com.bradania.zotero.observability.Analytics.SignInPage
import com.bradania.zotero.observability.Analytics.SignInVia
import com.bradania.zotero.observability.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks the sign-in WebView's loads and intercepts the OAuth callback before it is
 * loaded.
 */
internal class ZoteroSignInWebViewClient(
  private val exchangingDelegate: MutableState<Boolean>,
  private val loadingDelegate: MutableState<Boolean>,
  private val currentUrlDelegate: MutableState<String?>,
  private val shownPageDelegate: MutableState<SignInPage>,
  private val pageClock: SignInPageClock,
  private val origin: SignInOrigin,
  private val failureDelegate: MutableState<FailureReason?>,
  private val scope: CoroutineScope,
  private val requestTokenDelegate: MutableState<ZoteroOAuth.RequestToken?>,
  private val cancelledDelegate: State<(FailureReason?, Long?, SignInVia) -> Unit>,
  private val signedInDelegate: State<(ZoteroCredentials, Long?, SignInVia) -> Unit>,
) : WebViewClient() {

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    // Follows the same rule as onPageFinished: during the key exchange the loading flag is left
    // alone.
    if (!exchangingDelegate.value) loadingDelegate.value = true
    currentUrlDelegate.value = url
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    // While the key is exchanged, the loading state is left as it is.
    if (!exchangingDelegate.value) loadingDelegate.value = false
    currentUrlDelegate.value = url
    // A null URL keeps the last recognised page kind.
    if (url != null) shownPageDelegate.value = ZoteroSignInPages.kind(url)
  }

  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    val requestUri = request?.url
    when {
      // Errors on the callback URL are ignored, since shouldOverrideUrlLoading stops that URL from
      // loading.
      requestUri == null || !ZoteroConfig.isCallback(requestUri) ->
        if (request != null && request.isForMainFrame && !exchangingDelegate.value) {
          fail(
            pageClock,
            origin,
            failureDelegate,
            loadingDelegate,
            FailureReason.NETWORK,
          )
        }
    }
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    val requested = request?.url ?: return false
    // Returning true stops the WebView from loading the callback, and handleCallback takes the URL
    // instead.
    if (ZoteroConfig.isCallback(requested)) {
      handleCallback(
        pageClock,
        scope,
        requestTokenDelegate,
        origin,
        failureDelegate,
        shownPageDelegate,
        cancelledDelegate,
        exchangingDelegate,
        loadingDelegate,
        signedInDelegate,
        requested,
      ); return true
    }
    // Every URL other than the callback is loaded by the WebView itself.
    return false
  }
}

/** The web flow stopped on an error: record it and stop loading. */
internal fun fail(
  pageClock: SignInPageClock,
  origin: SignInOrigin,
  failureDelegate: MutableState<FailureReason?>,
  loadingDelegate: MutableState<Boolean>,
  reason: FailureReason,
) {
  failureDelegate.value = reason
  // The clock is marked ended before its millis() are read for the report.
  pageClock.ended()
  Analytics.authFailed(reason, origin, pageClock.millis())
  loadingDelegate.value = false
}

/**
 * The OAuth callback: exchange its verifier for the access credentials, or cancel when there is
 * no verifier or no request token to go with it.
 */
internal fun handleCallback(
  pageClock: SignInPageClock,
  scope: CoroutineScope,
  requestTokenDelegate: MutableState<ZoteroOAuth.RequestToken?>,
  origin: SignInOrigin,
  failureDelegate: MutableState<FailureReason?>,
  shownPageDelegate: MutableState<SignInPage>,
  cancelledDelegate: State<(FailureReason?, Long?, SignInVia) -> Unit>,
  exchangingDelegate: MutableState<Boolean>,
  loadingDelegate: MutableState<Boolean>,
  signedInDelegate: State<(ZoteroCredentials, Long?, SignInVia) -> Unit>,
  uri: Uri,
) {
  pageClock.ended()
  // A blank verifier counts as missing, and the flow is cancelled.
  val verifier = uri.getQueryParameter("oauth_verifier")?.takeIf { it.isNotBlank() }
  val token = requestTokenDelegate.value
  if (verifier == null || token == null) {
    ZoteroSignInExit.cancelPage(origin, failureDelegate.value, pageClock.millis(), shownPageDelegate.value, cancelledDelegate.value)
    return
  }
  // Ignores a repeated callback while the first exchange is still running.
  if (exchangingDelegate.value) return
  exchangingDelegate.value = true
  loadingDelegate.value = true
  scope.launch {
    runCatching { ZoteroOAuth.accessToken(token, verifier) }
      .onSuccess { credentials ->
        DiagnosticLog.record("auth", "signed in")
        signedInDelegate.value(credentials, pageClock.millis(), SignInVia.WEB)
      }
      .onFailure { error ->
        DiagnosticLog.recordFailure("auth", "access token failed", error.javaClass.simpleName)
        exchangingDelegate.value = false
        fail(pageClock, origin, failureDelegate, loadingDelegate, Analytics.classify(error))
      }
  }
}
