package com.bradania.zotero.webdav

/**
 * The server check.
 *
 * It checks more than presence: it also probes a file that is *expected not to exist*, and
 * writes, reads back and deletes a test file.
 */
class ServerCheck(private val client: WebDavClient) {

    enum class Outcome(val wire: String) {
        /** Directory exists and the write/read/delete probe all came back as expected. */
        OK("ok"),
        /** Reachable, but the Zotero directory does not exist while its parent does. */
        DIR_MISSING("dir_missing"),
        AUTH("auth"),
        FORBIDDEN("forbidden"),
        /** Not a WebDAV server. */
        NOT_DAV("not_dav"),
        /** The parent of the Zotero directory does not exist either. */
        PARENT_MISSING("parent_missing"),
        TLS("tls"),
        UNREACHABLE("unreachable"),
        /** A file that should not exist came back with a 2xx answer. */
        NONEXISTENT_EXISTS("nonexistent_exists"),
        /** An uploaded test file could not be read back with a 200. */
        MISSING_AFTER_UPLOAD("missing_after_upload"),
        /** The server refused to store the file for lack of space. */
        INSUFFICIENT_STORAGE("insufficient_storage"),
        OTHER("other"),
        ;

        /**
         * MISSING_AFTER_UPLOAD also counts as verified; it can only be returned after the
         * directory and the nonexistent-file probes have passed.
         */
        val verified: Boolean get() = this == OK || this == MISSING_AFTER_UPLOAD
    }

    class Result(
        val outcome: Outcome,
        val error: WebDavError? = null,
    ) {
        /**
         * With no error, only the wire name is shown, e.g. "ServerCheck.Result(ok)".
         */
        override fun toString(): String = "ServerCheck.Result(${outcome.wire}${error?.let { ", ${it.message}" }.orEmpty()})"
    }

    /** Which stage a failure happened at, so a BAD RESPONSE can be classified by where it arose.
     *  Declaration order is the order of the probes, so range checks are `step <= PARENT`. */
    private enum class Step { OPTIONS, PROPFIND, PARENT, FILES, MKCOL }

    /**
     * The whole check. Returns as soon as the outcome is known.
     */
    suspend fun run(): Result {
        val server = client.server
        // The value at the time of a throw decides how a BadResponse is classified in the catch
        // below.
        var step = Step.OPTIONS
        return try {
            // OPTIONS must advertise DAV support.
            val dav = client.options(server.zoteroRoot).headers["DAV"]
            // Only the header's presence is checked; its value is ignored.
            if (dav == null) return Result(Outcome.NOT_DAV, WebDavError.NotDav())

            // Does the Zotero directory exist? On 404 probe the parent: 207 means the base is there
            // and the directory may be created.
            step = Step.PROPFIND
            val propfind = client.propfind(server.zoteroRoot, depth = 0)
            if (propfind.code == 404) {
                step = Step.PARENT
                val parent = client.propfind(server.base, depth = 0)
                // Any answer other than 207, including 404, is reported as a missing parent.
                return if (parent.code == 207) {
                    Result(Outcome.DIR_MISSING, WebDavError.DirMissing(canCreate = true))
                } else {
                    Result(Outcome.PARENT_MISSING, WebDavError.ParentMissing())
                }
            }

            // A file that must not exist must not answer 2xx.
            step = Step.FILES
            val ghost = client.getText(server.zoteroFile("nonexistent.prop"), accept = NONEXISTENT_ANSWERS, false)
            // The accepted answers include the whole 2xx range, so a 2xx answer has to be rejected
            // here.
            if (ghost.code in 200..299) return Result(Outcome.NONEXISTENT_EXISTS)

            // Write → read → delete.
            val test = server.zoteroFile("zotero-test-file.prop")
            client.putBytes(test, "\u0020".toByteArray(), "text/plain;charset=UTF-8", false)
            val roundTrip = client.getText(test, accept = TEST_FILE_ANSWERS, false)
            // Only 200 passes; a 300 or 404 returns before the delete below, so the test file is
            // not removed.
            if (roundTrip.code != 200) return Result(Outcome.MISSING_AFTER_UPLOAD)
            client.delete(test, false)
            Result(Outcome.OK)
        } catch (e: WebDavError) {
            Result(outcomeOf(e, step), e)
        }
    }

    /**
     * MKCOL the Zotero directory and re-run the check — the path taken after the probe reported
     * [Outcome.DIR_MISSING].
     */
    suspend fun createDirectory(): Result {
        try {
            client.mkcol(client.server.zoteroRoot)
        } catch (e: WebDavError) {
            // MKCOL sorts after PARENT, so a 405 or 501 here is OTHER, not NOT_DAV.
            val outcome = outcomeOf(e, Step.MKCOL)
            return Result(
                outcome,
                // 409 on MKCOL = the PARENT is missing, which the caller must distinguish from this.
                if (outcome == Outcome.PARENT_MISSING) WebDavError.ParentMissing() else e,
            )
        }
        // After a successful MKCOL the full probe runs again, so the result also covers the
        // write/read/delete test.
        return run()
    }

    private fun outcomeOf(e: WebDavError, step: Step): Outcome = when (e) {
        is WebDavError.Unreachable -> Outcome.UNREACHABLE
        is WebDavError.Tls -> Outcome.TLS
        is WebDavError.Auth -> Outcome.AUTH
        is WebDavError.Forbidden -> Outcome.FORBIDDEN
        is WebDavError.NotDav -> Outcome.NOT_DAV
        is WebDavError.InsufficientStorage -> Outcome.INSUFFICIENT_STORAGE
        is WebDavError.BadResponse -> when {
            // Refusing the method → not a WebDAV server.
            step <= Step.PARENT && e.code in NOT_DAV_CODES -> Outcome.NOT_DAV
            // Only a 409 on MKCOL is read as a missing parent; at any other stage it says nothing
            // about the parent.
            step == Step.MKCOL && e.code == 409 -> Outcome.PARENT_MISSING
            else -> Outcome.OTHER
        }
        else -> Outcome.OTHER
    }

    private companion object {
        /** Answers accepted when probing the file that must not exist. */
        val NONEXISTENT_ANSWERS = (200..299).toSet() + setOf(300, 401, 404)

        val TEST_FILE_ANSWERS = setOf(200, 300, 404)

        /** A server refusing OPTIONS/PROPFIND with these codes is not a WebDAV server. */
        val NOT_DAV_CODES = setOf(405, 501)
    }
}
