/*
 * Runs the Zotero sign-in inside a Compose screen. A coroutine effect fetches an OAuth request
 * token, the WebView's update block loads the authorization page for that token, and the
 * WebViewClient catches the callback URL, whose verifier is then exchanged for credentials. Every
 * step reads and writes the same remembered state: loading, exchanging, failure, page and
 * keyFormShown. That state decides which overlay covers the WebView, with the key form first, then
 * the failure panel, then the spinner. The key route hands the key to ApiKeySignInForm and
 * finishes through signedIn. Each exit stops SignInPageClock before Analytics or ZoteroSignInExit
 * reports the elapsed time.
 */
package com.bradania.zotero.zotero

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sign in to Zotero: the request token is fetched first, then Zotero's authorization
 * page is loaded into a WebView. The OAuth callback's verifier is exchanged for the
 * access credentials. An API key can be entered instead, in the embedded key form.
 */
@Composable
fun ZoteroSignInScreen(
    /** Where this screen was opened from, for the sign-in analytics. */
    origin: Analytics.SignInOrigin,
    /** Signed in: the access credentials, how long the visible flow took, and how. */
    onSignedIn: (
        credentials: ZoteroCredentials,
        flowMillis: Long?,
        via: Analytics.SignInVia,
    ) -> Unit,
    /** The sign-in was abandoned or failed before finishing. */
    onCancel: (reason: Analytics.FailureReason?, flowMillis: Long?, via: Analytics.SignInVia) -> Unit,
) {
    // Starts true so the spinner hides the blank WebView until a page finishes. onPageFinished
    // clears it, except during an exchange, and so does fail().
    var loading by remember { mutableStateOf(true) }
    // Null while a token is being fetched. Clearing it at each attempt makes authUrl null, so the
    // update block cannot load a stale token's page.
    var requestToken by remember { mutableStateOf<ZoteroOAuth.RequestToken?>(null) }
    // Bumped to fetch a fresh request token.
    var attempt by remember { mutableIntStateOf(0) }
    // While true, a second callback starts no second exchange, onPageFinished cannot clear the
    // spinner, Back skips WebView history, and the header hides its buttons.
    var exchanging by remember { mutableStateOf(false) }
    // When non-null, Back leaves instead of using WebView history. The panel shows only if
    // SignInFailure.shows accepts the reason, and the value is passed on to the exit reports.
    var failure by remember { mutableStateOf<Analytics.FailureReason?>(null) }
    // The WebView itself, held so Back can drive its history.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Set by restart() so the next finished page clears the WebView history.
    var clearHistoryPending by remember { mutableStateOf(false) }
    // Set from onPageStarted. It is null before the first page and after restart(), and then
    // offAuthorize and onZoteroSite are both false.
    var currentUrl by remember { mutableStateOf<String?>(null) }
    // ZoteroSignInPages' classification of the current URL. It drives the consent notice and is
    // passed to the exit reports.
    var page by remember { mutableStateOf<Analytics.SignInPage?>(null) }
    // Deliberately not rememberSaveable: the key form holds a credential.
    var keyFormShown by remember { mutableStateOf(false) }
    // Remembered without a key, so the form keeps the origin it was first built with.
    val form = remember { ApiKeySignInForm(origin) }
    val scope = rememberCoroutineScope()
    // The page background, captured as a plain Color for the (non-composable) WebView factory.
    val surface = MaterialTheme.colorScheme.surface

    // The WebViewClient is built once in the factory and the coroutines outlive recompositions, so
    // both read the callbacks through these states to call the latest lambdas rather than the
    // first ones.
    val signedIn by rememberUpdatedState(onSignedIn)
    val cancelled by rememberUpdatedState(onCancel)
    // The web step's load clock (see SignInPageClock).
    val pageClock = remember { SignInPageClock() }

    // The web flow stopped on an error: record it and stop loading.
    fun fail(reason: Analytics.FailureReason) {
        failure = reason
        // The clock is marked ended before its millis() are read for the report.
        pageClock.ended()
        Analytics.authFailed(reason, origin, pageClock.millis())
        loading = false
    }

    fun cancel() {
        pageClock.ended()
        // Used by the failure panel's Cancel and by a callback without a verifier. It reports
        // through cancelPage with the current failure and page, and then calls cancelled.
        ZoteroSignInExit.cancelPage(origin, failure, pageClock.millis(), page, cancelled)
    }

    // Leaves the sign-in; ZoteroSignInExit decides how the exit is reported.
    fun leave() {
        pageClock.ended()
        ZoteroSignInExit.leave(form, keyFormShown, failure, pageClock.millis(), page, signedIn, cancelled)
    }

    // Leaving the key form drops whatever was typed; back to the page.
    fun backToPage() {
        ZoteroSignInExit.keyFormToPage(form)
        keyFormShown = false
    }

    // Starts the web flow over with a fresh request token.
    fun restart() {
        // Clearing the tag lets the update block load the next authorization URL. Clearing history
        // once the next page finishes keeps Back from walking into the previous attempt's pages.
        webView?.tag = null
        clearHistoryPending = true
        currentUrl = null
        page = null
        failure = null
        // Setting loading before the bump covers the old page with the spinner at once, and
        // failure = null removes the panel.
        loading = true
        // A new attempt value relaunches the LaunchedEffect below, which fetches a fresh token.
        attempt += 1
    }

    // Back: from the key form to the page (or out, when leaving it finishes the sign-in),
    // otherwise WebView history first, and out of the sign-in when there is none.
    BackHandler {
        val view = webView
        // leavingFinishes means the key form has reached its read-only offer, so Back goes through
        // leave() instead of returning to the page.
        if (keyFormShown && !form.leavingFinishes) {
            backToPage()
        } else if (keyFormShown) {
            leave()
        } else if (!exchanging && failure == null && view != null && view.canGoBack()) {
            view.goBack()
        } else {
            leave()
        }
    }

    // Fetch the request token; again on every retry.
    LaunchedEffect(attempt) {
        // Runs with attempt 0 on first composition and again after each restart(). A key change
        // cancels a fetch still in flight before starting the new one.
        loading = true
        requestToken = null
        // Each attempt times its own page from a clean clock.
        pageClock.reset()
        runCatching { ZoteroOAuth.requestToken() }
            .onSuccess { requestToken = it }
            .onFailure { error ->
                if (error is CancellationException) throw error
                DiagnosticLog.recordFailure("auth", "request token failed", error.javaClass.simpleName)
                // Analytics.classify turns the exception into the reason shown on the panel and
                // reported.
                fail(Analytics.classify(error))
            }
    }

    // The OAuth callback: exchange its verifier for the access credentials, or cancel
    // when there is no verifier or no request token to go with it.
    fun handleCallback(uri: Uri) {
        // Reached from shouldOverrideUrlLoading when the WebView navigates to the callback URL.
        pageClock.ended()
        // A blank verifier counts as missing: for example, "oauth_verifier=" gives "", which
        // takeIf turns into null, and the flow is cancelled.
        val verifier = uri.getQueryParameter("oauth_verifier")?.takeIf { it.isNotBlank() }
        val token = requestToken
        if (verifier == null || token == null) {
            cancel()
            return
        }
        // Ignores a repeated callback while the first exchange is still running.
        if (exchanging) return
        exchanging = true
        loading = true
        // The scope belongs to this composition, so the exchange is cancelled if the screen leaves
        // composition.
        scope.launch {
            runCatching { ZoteroOAuth.accessToken(token, verifier) }
                .onSuccess { credentials ->
                    DiagnosticLog.record("auth", "signed in")
                    // exchanging stays true on success, so the signing-in spinner remains until
                    // the caller replaces the screen.
                    signedIn(credentials, pageClock.millis(), Analytics.SignInVia.WEB)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticLog.recordFailure("auth", "access token failed", error.javaClass.simpleName)
                    // Cleared before fail() so that Back, the header buttons and onPageFinished
                    // work again on the failure state.
                    exchanging = false
                    fail(Analytics.classify(error))
                }
        }
    }

    // A key without write access stays in the form, which then offers to finish read-only.
    fun submitKey(key: String) {
        // The form runs the request on this scope. The first lambda gets the credentials with the
        // key's info, and the second gets the error.
        form.submit(
            scope,
            key,
            { credentials, info ->
                DiagnosticLog.record("auth", "signed in with a key")
                if (info.canWrite) {
                    // flowMillis is null because the key route is not timed by pageClock.
                    signedIn(credentials, null, Analytics.SignInVia.API_KEY)
                }
            },
            { error ->
                DiagnosticLog.recordFailure("auth", "key sign-in failed", error.javaClass.simpleName)
            },
        )
    }

    // Recomputed on each composition, and null while a token is being fetched, which keeps the
    // update block idle.
    val authUrl = requestToken?.let { ZoteroConfig.authorizeUrl(it.token) }
    // The WebView has left Zotero's authorization page.
    val offAuthorize = currentUrl?.let { !ZoteroSignInPages.isAuthorizePage(it) } == true
    val onZoteroSite = currentUrl?.let { ZoteroSignInPages.isZoteroSite(it) } == true

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surface)
            .statusBarsPadding(),
    ) {
        // Back to sign-in either leaves the key form or, once the WebView has wandered off the
        // authorization page, restarts with a fresh token and cleared history.
        SignInBar(
            showBackToSignIn = (offAuthorize || keyFormShown) && !exchanging,
            onCancel = { leave() },
            onBackToSignIn = {
                if (keyFormShown) {
                    backToPage()
                } else {
                    restart()
                }
            },
            showApiKey = !keyFormShown && !exchanging,
            onApiKey = { keyFormShown = true },
        )
        // Notices sit above the WebView and are hidden while the key form covers it.
        if (onZoteroSite && !keyFormShown) {
            SignInNotice(R.string.oauth_left_for_zotero_site)
        }
        if (page == Analytics.SignInPage.CONSENT && !exchanging && !keyFormShown) {
            SignInNotice(R.string.oauth_accept_defaults)
        }
        // weight(1f) gives the WebView and its overlays all the height left under the bar and
        // notices.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The WebView stays composed under every overlay, so its page and history survive
            // while the key form or spinner is shown.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Same color as the screen's own surface, so loading doesn't flash.
                        setBackgroundColor(surface.toArgb())
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val uri = request.url
                                // Returning false lets the WebView load every other URL itself.
                                // Returning true stops it from loading the callback URL.
                                if (!ZoteroConfig.isCallback(uri)) return false
                                handleCallback(uri)
                                return true
                            }

                            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                                // Each navigation updates the URL and its page class, which drive
                                // the notices, the Back-to-sign-in button and the exit reports.
                                currentUrl = url
                                page = ZoteroSignInPages.kind(url)
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                if (clearHistoryPending && view.tag != null) {
                                    clearHistoryPending = false
                                    view.clearHistory()
                                }
                                // During an exchange a finishing page must not uncover the
                                // WebView, so the signing-in spinner stays.
                                if (!exchanging) loading = false
                            }
                        }
                        // Stored for BackHandler's history navigation and restart()'s tag and
                        // history reset.
                        webView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    // Load the authorization page once per request token.
                    if (authUrl != null && view.tag != authUrl) {
                        view.tag = authUrl
                        // Marks the moment the authorization page was requested, which starts the
                        // visible flow's time.
                        pageClock.shown()
                        view.loadUrl(authUrl)
                    }
                },
            )
            // When SignInFailure.shows rejects the reason, no branch below matches, since loading
            // is already false, and the WebView is left uncovered.
            val shownFailure = failure?.takeIf { SignInFailure.shows(it) }
            when {
                // Branch order sets precedence: the key form covers a failure, and a failure
                // covers the spinner.
                keyFormShown -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(surface)
                        // Swallows touches so the page behind can't be used.
                        .pointerInput(Unit) { detectTapGestures { } },
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // Busy state, problem and read-only flag all come from the form. Done calls
                    // signedIn only if form.readOnly holds credentials.
                    ApiKeyForm(
                        busy = form.busy,
                        problem = form.problem,
                        readOnly = form.leavingFinishes,
                        onSubmit = { submitKey(it) },
                        onDone = {
                            form.readOnly?.let { signedIn(it, null, Analytics.SignInVia.API_KEY) }
                        },
                    )
                }
                shownFailure != null -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(surface)
                        .pointerInput(Unit) { detectTapGestures { } },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 420.dp)
                            .padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(SignInFailure.message(shownFailure)),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Row(modifier = Modifier.padding(top = 20.dp)) {
                            TextButton(onClick = { cancel() }) {
                                Text(stringResource(R.string.sync_signin_cancel))
                            }
                            Spacer(Modifier.width(12.dp))
                            // Retry clears the failure and fetches a new request token.
                            Button(onClick = { restart() }) {
                                Text(stringResource(R.string.sync_signin_retry))
                            }
                        }
                        // The failure stays set underneath, and the key form wins because its
                        // branch comes first.
                        TextButton(onClick = { keyFormShown = true }, modifier = Modifier.padding(top = 8.dp)) {
                            Text(stringResource(R.string.sync_signin_use_api_key))
                        }
                    }
                }
                loading -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(surface)
                        .pointerInput(Unit) { detectTapGestures { } },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(40.dp))
                        // The same spinner serves both the page load and the access-token
                        // exchange, and only the label changes.
                        Text(
                            stringResource(
                                if (exchanging) R.string.library_signing_in_detail else R.string.oauth_loading_page,
                            ),
                            modifier = Modifier.padding(top = 20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}

/** The sign-in screen's own header: Cancel at the leading edge, the other routes at the end. */
@Composable
private fun SignInBar(
    showBackToSignIn: Boolean,
    onCancel: () -> Unit,
    onBackToSignIn: () -> Unit,
    showApiKey: Boolean = false,
    onApiKey: () -> Unit = {},
) {
    // The weighted Spacer pushes the optional buttons to the trailing edge, leaving Cancel alone
    // at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text(stringResource(R.string.sync_signin_cancel)) }
        Spacer(Modifier.weight(1f))
        // Both optional buttons can show together, for example on a page off the authorization
        // flow with no exchange running.
        if (showApiKey) {
            TextButton(onClick = onApiKey) { Text(stringResource(R.string.sync_signin_use_api_key)) }
        }
        if (showBackToSignIn) {
            TextButton(onClick = onBackToSignIn) { Text(stringResource(R.string.sync_signin_back_to_zotero)) }
        }
    }
}

/** One plain-language line above the page. */
@Composable
private fun SignInNotice(@StringRes text: Int) {
    // Muted small text so the notice does not compete with the page below it.
    Text(
        text = stringResource(text),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The API-key route's own body (see [ApiKeySignInForm] for what it does with the key):
 * collect the key, show the form's problem line, route the buttons.
 */
@Composable
private fun ApiKeyForm(
    busy: Boolean,
    problem: Analytics.FailureReason?,
    /** The key was read-only: the form offers to finish with it instead of submitting. */
    readOnly: Boolean,
    onSubmit: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Plain remember: the typed key is dropped whenever the form leaves composition, as it does
    // when backToPage() hides it.
    var key by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    // The Done key and the Sign-in button share this check. A key that normalizes to empty cannot
    // be submitted, and nothing can be submitted while busy or read-only.
    val canSubmit = !busy && !readOnly && ZoteroOAuth.normalizedKey(key).isNotEmpty()
    Column(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Text(stringResource(R.string.api_key_title), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(R.string.api_key_lead),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The field locks while a submission runs and once the form is read-only, so the key on
        // screen matches the one checked.
        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = !busy && !readOnly,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
            label = { Text(stringResource(R.string.api_key_label)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (canSubmit) onSubmit(key) }),
            singleLine = true,
        )
        // The form's last problem is mapped to a message by ApiKeyFailure.
        problem?.let {
            Text(
                stringResource(ApiKeyFailure.message(it)),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (readOnly) {
            Text(
                stringResource(R.string.api_key_read_only),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Opens Zotero's key-creation page in the browser. It is disabled in read-only mode, where
        // the form only offers Done.
        TextButton(
            onClick = {
                // No browser to open the page in is not worth failing over.
                runCatching {
                    uriHandler.openUri(
                        "https://www.zotero.org/settings/keys/new?name=Bradania&library_access=1&notes_access=1&write_access=1&all_groups=write",
                    )
                }
            },
            modifier = Modifier.padding(top = 4.dp),
            enabled = !readOnly,
        ) {
            Text(stringResource(R.string.api_key_create))
        }
        // In read-only mode Done replaces Sign in, so the key cannot be resubmitted from this
        // state.
        if (readOnly) {
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text(stringResource(R.string.api_key_done))
            }
        } else {
            Button(
                onClick = { onSubmit(key) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = canSubmit,
            ) {
                // While busy, a small spinner replaces the label. The button is also disabled then
                // through canSubmit.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.api_key_sign_in))
                }
            }
        }
    }
}
