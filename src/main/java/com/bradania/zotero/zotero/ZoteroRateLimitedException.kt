package com.bradania.zotero.zotero

/**
 * 429 Too Many Requests - the account is over the Web API rate limit.
 * [retryAfterSeconds] is the `Retry-After` back-off (null when the header was
 * absent).
 */
class ZoteroRateLimitedException(
    message: String,
    val retryAfterSeconds: Double?
) : ZoteroApiException(429, message)
