package com.bradania.zotero.translation

/**
 * Where an offloaded translation comes from: this phone's own connection while it is
 * active, else the borrowed paired key, else nothing.
 */
object TranslationOffload {
    /** This phone's own connection, paired or demo. */
    interface OwnKey : TranslationOffloadProvider {
        val providerName: String?
        val stampID: String?
        /**
         * Decides whether current picks this key over the borrowed provider.
         */
        val isActive: Boolean
        fun estimateTokens(texts: List<String>): Int
        fun needsApproval(paper: String): Boolean
        fun approve(paper: String)
    }

    /** This phone's own connection, once one is set. */
    @Volatile var ownKey: OwnKey? = null

    /** The borrowed paired key. */
    @Volatile var provider: TranslationOffloadProvider? = null

    /** Whether this edition holds a grant of its own; false until something sets it. */
    @Volatile var isPaired: () -> Boolean = { false }

    /** The provider the phone asks first: the own key while active, else the borrowed one; null when neither is there. */
    val current: TranslationOffloadProvider? get() {
        // An own key that is set but not active is skipped, so the borrowed provider is returned
        // even when that is null. isUsable is checked on neither provider here.
        ownKey?.let { if (it.isActive) return it }
        return provider
    }
}
