package com.bradania.zotero.ai

/**
 * What setting up a provider asks of the user, in the order the sheet lists it.
 */
enum class QuickStep { COMPANY, GET_KEY, PASTE;
    companion object {
        /** Every provider needs the company named; one with a key page adds a
         *  trip there, and only one that takes a key asks for it. */
        fun of(provider: OwnKeyProvider?): List<QuickStep> =
            buildList {
                // A null provider yields only COMPANY.
                add(COMPANY)
                if (provider?.keyPage != null) add(GET_KEY)
                if (provider?.takesKey == true) add(PASTE)
            }
    }
}
