package com.bradania.zotero.zotero

/**
 * Whether a child listing may be believed about the known keys it leaves out, before any of them
 * is taken for deleted.
 */
object ListingTrust {

    /** The judgement on one listing; [reasonCode] names it in the diagnostic log. */
    sealed class Verdict(val reasonCode: String, val allowsDeletion: Boolean) {
        /** A nearer Zotero answered, not zotero.org: its listing says nothing about deletions. */
        data object AnsweredByNearer : Verdict("answered_by_nearer", false)

        /** The listing names none of the known keys: more likely a broken answer than all deleted. */
        data object NoneListed : Verdict("none_listed", false)

        /** The listing still names known keys, so the ones it leaves out may be gone. */
        data object Believed : Verdict("believed", true)
    }

    /** The verdict on a listing of [listedKeys] against the [known] keys. */
    fun verdict(known: Set<String>, listedKeys: Set<String>, answeredByNearer: Boolean): Verdict = when {
        answeredByNearer -> Verdict.AnsweredByNearer
        known.isNotEmpty() && known.none { it in listedKeys } -> Verdict.NoneListed
        else -> Verdict.Believed
    }
}
