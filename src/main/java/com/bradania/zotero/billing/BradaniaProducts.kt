/*
 * Supplies product ids: one fixed constant, and PRO read from the current edition.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition

object BradaniaProducts {
    const val PADDLE_PRO = "pri_01m2r6sdcdwfga3dnx2wt0wgx3"

    val PRO: String
        get() = BradaniaEdition.current.proProductId
}
