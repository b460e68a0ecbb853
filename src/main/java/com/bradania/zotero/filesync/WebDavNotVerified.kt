package com.bradania.zotero.filesync

import com.bradania.zotero.webdav.ServerCheck

/**
 * Thrown when WebDAV would be used but the server has not passed a check; carries that [check].
 *
 * Kept distinct from [WebDavNotConfigured]: *not set up* and *set up but untested* mean different things.
 */
class WebDavNotVerified(val check: ServerCheck.Result) : Exception("webdav not verified: ${check.outcome.wire}")
