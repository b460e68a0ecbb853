package com.bradania.zotero.zotero

import com.bradania.zotero.observability.Analytics
import java.net.URI

/** Recognises the Zotero pages the sign-in WebView passes through. */
object ZoteroSignInPages {

  const val REGISTER_URL = "https://www.zotero.org/user/register"

  /** Whether [url] is the OAuth consent page. */
  fun isAuthorizePage(url: String) = url.startsWith("https://www.zotero.org/oauth/authorize")

  /** The kind of sign-in page [url] is, for analytics; anything not recognised is OTHER. */
  fun kind(url: String): Analytics.SignInPage = when {
    // The consent page is matched by prefix before any parsing, so it needs no valid URI.
    isAuthorizePage(url) -> Analytics.SignInPage.CONSENT
    else -> {
      val path = zoteroPath(url)
      when {
        path == null -> Analytics.SignInPage.OTHER
        path.startsWith("/user/login") -> Analytics.SignInPage.LOGIN
        path.startsWith("/user/register") -> Analytics.SignInPage.REGISTER
        else -> Analytics.SignInPage.OTHER
      }
    }
  }

  /** Whether [url] is on the Zotero site, outside the OAuth and login pages. */
  fun isZoteroSite(url: String): Boolean = zoteroPath(url)?.let { path ->
    if (path.startsWith("/oauth")) return@let null
    // The login and OAuth pages belong to the sign-in flow, so they are not counted as the wider
    // site.
    if (path.startsWith("/user/login")) return@let null
    true
  } ?: false

  /** The path of [url] when it is on zotero.org, else null. */
  private fun zoteroPath(url: String): String? {
    // An unparsable URL counts as off-site instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val host = uri.host
    // The host must match exactly, so a subdomain such as api.zotero.org gives null.
    if (host != "www.zotero.org" && host != "zotero.org") return null
    return uri.path ?: ""
  }
}
