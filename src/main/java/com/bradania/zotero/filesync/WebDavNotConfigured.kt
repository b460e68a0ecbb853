package com.bradania.zotero.filesync

/**
 * Thrown when WebDAV is needed but the account has no *usable* server — no URL, no username, or no
 * password.
 *
 * Kept as its own type so that reason cannot be confused with a transport error.
 */
class WebDavNotConfigured : Exception("webdav not configured")
