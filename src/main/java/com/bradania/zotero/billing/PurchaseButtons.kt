package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition

/**
 * Which purchase action is primary in a surface. The answer comes from the edition.
 */
object PurchaseButtons {
    /** One purchase action offered by a surface. The order defines which the reader sees first. */
    enum class Button { TRIAL, BUY }

    enum class Order {
        /** The trial comes first, then the purchase. */
        TRIAL_FIRST,

        /**
         * The purchase comes first, then the trial.
         */
        BUY_FIRST,
    }

    /** This build's rule, taken from the edition. */
    fun order(edition: BradaniaEdition = BradaniaEdition.current): Order = edition.purchaseButtonsOrder

    /**
     * Both buttons always appear exactly once; only their order depends on the edition, and the
     * first element is the one shown first.
     */
    fun buttons(order: Order = order()): List<Button> = when (order) {
        Order.TRIAL_FIRST -> listOf(Button.TRIAL, Button.BUY)
        Order.BUY_FIRST -> listOf(Button.BUY, Button.TRIAL)
    }
}
