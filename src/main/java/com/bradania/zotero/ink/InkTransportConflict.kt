package com.bradania.zotero.ink

/** The server's ink changed since it was fetched; [current] is what the server now holds. */
class InkTransportConflict(val current: InkTransport.Remote?) :
    Exception("ink sidecar changed on the server since it was fetched")
