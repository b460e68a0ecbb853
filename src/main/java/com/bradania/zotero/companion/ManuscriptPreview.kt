package com.bradania.zotero.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What the writer reads in a tracked file, parsed from the file on disk, so it changes as the
 * file does.
 *
 * [poll] walks the file down a line of questions: did anything change, can it be read, does it
 * open. The ordering is:
 *
 * 1. Change first. If the file's stamp matches what was shown, nothing below runs and the file
 *    is reported current. [renders] counts how many parses succeeded.
 * 2. A failed parse is remembered by stamp, and a file still reading that stamp is not opened
 *    again.
 * 3. A protected file is remembered the same way; [unlock] clears the stamps so the attempt runs
 *    again with the typed password.
 * 4. [document] records the file's body as it was last read, and survives every failure.
 *
 * Files over the size cap are refused without being parsed, and that stamp is remembered like
 * any other failed parse.
 */
class ManuscriptPreview(
    val file: ManuscriptFile,
    format: ManuscriptFormat? = null,
) {
    enum class State { LOADING, CURRENT, MISSING, UNREADABLE, PROTECTED }

    /** The file's content as of the last successful parse. */
    var document by mutableStateOf<RichDocument?>(null)
        private set

    var state by mutableStateOf(State.LOADING)
        private set

    /** The file's modification time at the last successful parse. */
    var updatedAtMillis by mutableStateOf<Long?>(null)
        private set

    /** How many times [poll] successfully parsed the file. */
    var renders by mutableStateOf(0)
        private set

    /** Whether the last password tried here was turned away, as reported by
     *  [PasswordRequiredException]. Cleared once [document] opens. */
    var wrongPassword by mutableStateOf(false)
        private set

    /** True while [unlock] is retrying the file with a newly typed password. */
    var unlocking by mutableStateOf(false)
        private set

    /** Where the file is scrolled: the anchor line and the offset within it. */
    var scrollAnchor = 0
    /**
     * Plain fields, not Compose state: writing them triggers no recomposition.
     */
    var scrollOffset = 0

    /**
     * displayName is a getter with no backing field, so reading it before its declaration works; a
     * name that ManuscriptFormat.of returns null for falls back to DOCX.
     */
    val format = format ?: ManuscriptFormat.of(displayName) ?: ManuscriptFormat.DOCX

    val displayName get() = file.displayName

    private val lock = Mutex()

    /** The stamp of the file whose parse is on screen; null when the file changed during the
     *  read that produced it. */
    private var shown: FileStamp? = null

    /** The stamp that could not be parsed or needed a password. */
    private var failedParse: FileStamp? = null

    /** The state that the failure at [failedParse] produced. */
    private var failedState = State.UNREADABLE

    /** The password to try on the next parse. */
    @Volatile
    private var password: String? = null

    /** Stores [typed] as the password, forgets the remembered stamps so the file is parsed again,
     *  and polls. */
    suspend fun unlock(typed: String) {
        lock.withLock {
            password = typed
            // Clearing shown forces a parse even when the file is unchanged, so the new password
            // is actually tried.
            shown = null
            failedParse = null
            unlocking = true
        }
        try {
            // Called only after the lock is released: Mutex is not reentrant, so polling inside
            // withLock would suspend forever.
            poll()
        } finally {
            // Cleared even when poll throws, so the flag cannot stay set.
            unlocking = false
        }
    }

    suspend fun poll() {
        lock.withLock { pollLocked() }
    }

    private suspend fun pollLocked() {
        // A file whose stamp can't be read is treated as missing.
        val stamp = withContext(Dispatchers.IO) { runCatching { file.stamp() }.getOrNull() }
        if (stamp == null) {
            state = State.MISSING
            return
        }
        // A null shown never matches, so a file that changed during its last read is parsed again
        // on the next poll.
        if (stamp == shown) {
            state = State.CURRENT
            return
        }
        // State is restored to what the earlier failure set, PROTECTED or UNREADABLE, so the same
        // bytes are not parsed again.
        if (stamp == failedParse) {
            state = failedState
            return
        }
        // The password is captured before parsing so that one typed meanwhile is not cleared below.
        val tried = password
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // 256 MiB cap: larger files are never handed to the parser.
                if (stamp.size > 268435456L) throw UnreadableDocumentException("the file is too large")
                val bytes = file.read()
                // Stamped again after the read, so a change during the read is noticed.
                val after = runCatching { file.stamp() }.getOrNull()
                // If the second stamp cannot be read, after is null, so the result is shown but
                // its stamp is not remembered.
                format.parse(bytes, tried) to after
            }
        }
        result.onSuccess { (document, after) ->
            this.document = document
            // Only remembered when the file did not change during the read.
            shown = stamp.takeIf { after == it }
            failedParse = null
            updatedAtMillis = stamp.modifiedMillis
            // Counts every successful parse, including ones whose stamp was not remembered.
            renders++
            wrongPassword = false
            state = State.CURRENT
        }.onFailure { error ->
            when (error) {
                is PasswordRequiredException -> {
                    // Compare-and-clear, not set: a password typed while this poll held the lock
                    // is kept.
                    if (password == tried) password = null
                    wrongPassword = error.wrongPassword
                    failedParse = stamp
                    failedState = State.PROTECTED
                    state = State.PROTECTED
                }
                is UnreadableDocumentException -> {
                    failedParse = stamp
                    failedState = State.UNREADABLE
                    state = State.UNREADABLE
                }
                // Anything else is an infrastructure failure (disk, filesystem, …) rather than a
                // judgement on the file. Leave `shown` and `failedParse` untouched so the next
                // poll retries.
                else -> state = State.UNREADABLE
            }
        }
    }

    /** What the view should report: "can't show" only when there is no earlier [document] to
     *  fall back on. */
    val status: Status get() = when {
        // PROTECTED reports NONE even when an earlier document exists.
        state == State.LOADING || state == State.PROTECTED -> Status.NONE
        state == State.MISSING -> if (document == null) Status.CANT_SHOW else Status.MISSING
        state == State.UNREADABLE -> if (document == null) Status.CANT_SHOW else Status.UNREADABLE
        else -> Status.CURRENT
    }

    enum class Status(val isProblem: Boolean) {
        NONE(false),
        CANT_SHOW(true),
        MISSING(true),
        UNREADABLE(true),
        CURRENT(false),
    }
}
