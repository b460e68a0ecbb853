package com.bradania.zotero.webdav

/**
 * What kind of WebDAV server this is.
 */
enum class ServerKind(val wire: String) {
    NEXTCLOUD("nextcloud"),
    INFINICLOUD("infinicloud"),
    JIANGUOYUN("jianguoyun"),
    KOOFR("koofr"),
    /**
     * The wire value starts with a digit, which an identifier cannot.
     */
    FOURSHARED("4shared"),
    PRIVATE_LAN("private_lan"),
    OTHER("other"),
}
