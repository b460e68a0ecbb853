package com.bradania.zotero.help

import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.edition.BradaniaEdition
import java.util.Locale

/**
 * The single source of truth for every URL this app shows for the Windows/Mac app, so the
 * `?utm_*` convention can't drift between callers:
 *
 * `<site><lang path><desktop path>?edition=<edition>&utm_source=<edition>-android&utm_medium=app&utm_content=<placement>`
 *
 * Only [placement] and the site language vary between callers.
 */
object DesktopLink {
    /** Distribution-scoped `edition` value, taken from the current edition's server name. */
    val EDITION: String get() = BradaniaEdition.current.serverName

    /** Distribution-scoped `utm_source` value. */
    val SOURCE: String get() = "$EDITION-android"

    /**
     * Placement wire values and the edition name go into the query unescaped, so they must stay
     * URL-safe.
     */
    fun url(placement: Placement, siteLang: String?): String =
        "https://app-maker.example${Guide.langPath(siteLang)}${BradaniaEdition.current.desktopLinkPath}?edition=$EDITION&utm_source=$SOURCE&utm_medium=app&utm_content=${placement.wire}"

    // The language tag is resolved to the site's language via [Guide.siteLang].
    fun url(placement: Placement, locale: Locale): String = url(placement, Guide.siteLang(locale))

    /**
     * The purchase screen offers the link only to someone signed in whose trial is running or
     * who has already bought.
     */
    fun showsOnPurchaseScreen(
        state: Entitlements.State,
        signedIn: Boolean,
    ): Boolean =
        signedIn &&
            (
                state is Entitlements.State.TrialActive ||
                    state == Entitlements.State.Purchased
            )

    /** The link as the row shares it: the prompt line, then the URL, on its own line. */
    fun shareText(
        line: String,
        url: String,
    ): String = "$line\n$url"

    /** `utm_content` values — one per surface that shares the link. */
    enum class Placement(
        val wire: String,
    ) {
        /**
         * Wire strings are what analytics records and what Placement.of matches on. The ordinal is
         * also the share's PendingIntent request code, so reordering entries changes those codes.
         */
        SETTINGS("settings"),
        PURCHASE("purchase"),
        UNLOCKED("unlocked"),
        FAQ("faq"),
        WHATSNEW("whatsnew"),
        THEMES("themes"),
        ;

        /**
         * A null or unknown wire string gives null rather than throwing.
         */
        companion object {
            /** Resolve a tagged share back to its placement for the receiver. Tolerant of nulls. */
            fun of(wire: String?): Placement? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** How the link left the app: through the share sheet or the clipboard. */
    enum class Method(
        val wire: String,
    ) {
        /**
         * Sent to analytics with the placement to tell the share sheet apart from the clipboard.
         */
        SHARE("share"),
        COPY("copy"),
    }
}
