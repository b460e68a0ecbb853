package com.bradania.zotero.webdav

/** The user name and password of one WebDAV account. */
class WebDavCredentials(val username: String, val password: String) {
    // The password never reaches a log.
    override fun toString() = "WebDavCredentials($username)"
}
