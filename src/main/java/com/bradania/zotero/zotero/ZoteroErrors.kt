package com.bradania.zotero.zotero

/**
 * The refusal a typed Zotero failure stands for, or null when it is not one.
 *
 * The specific exception types are matched BEFORE the [ZoteroApiException]
 * fallback; not-found, conflict, rate-limit, service-unavailable and decoding
 * failures are never refusals.
 */
internal fun Throwable.zoteroRefusal(): ZoteroRefusal? = when (this) {
    is ZoteroAuthException -> ZoteroRefusal.AUTH
    is ZoteroForbiddenException -> ZoteroRefusal.FORBIDDEN
    is ZoteroQuotaException -> ZoteroRefusal.QUOTA
    is ZoteroNotFoundException,
    is ZoteroConflictException,
    is ZoteroRateLimitedException,
    is ZoteroServiceUnavailableException,
    is ZoteroDecodingException -> null
    is ZoteroApiException -> when (code) {
        // Reached only by ZoteroApiException itself or an unlisted subclass;
        // ZoteroKeyWithoutLibraryException carries 403 and so becomes FORBIDDEN here.
        401 -> ZoteroRefusal.AUTH
        403 -> ZoteroRefusal.FORBIDDEN
        413 -> ZoteroRefusal.QUOTA
        else -> null
    }
    else -> null
}

/**
 * Whether [this] is a Zotero API failure that will repeat until something on the
 * account or resource changes: auth, forbidden, not-found and quota failures, plus
 * any other 4xx except 408, 409, 412, 423 and 429. Conflict, rate-limit and
 * decoding failures are not permanent.
 */
internal fun Throwable.isPermanentZoteroFailure(): Boolean {
    // Throwables outside ZoteroApiException, such as plain IO errors, are never permanent.
    val failure = this as? ZoteroApiException ?: return false
    // These types are excluded whatever code they carry, before the code range below is consulted.
    if (failure is ZoteroConflictException ||
        failure is ZoteroRateLimitedException ||
        failure is ZoteroDecodingException
    ) return false
    if (failure is ZoteroAuthException ||
        failure is ZoteroForbiddenException ||
        failure is ZoteroNotFoundException ||
        failure is ZoteroQuotaException
    ) return true
    // For example, 400, 404 or 403 gives true; 408, 409, 412, 423, 429 and every 5xx give false.
    return failure.code in 400..499 && failure.code !in setOf(408, 409, 412, 423, 429)
}
