package com.bradania.zotero.ai

/**
 * Qué acciones de ficha se le ofrecen a un PAPEL.
 */
object PaperCardAvailability {

    fun offersMake(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        !hasCard && modelOffered && canRead

    fun offersRemake(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        hasCard && modelOffered && canRead

    /** El aviso de no compartido se muestra cuando la escritura a mano no se comparte. */
    fun showsUnshared(handwritingShared: Boolean): Boolean = !handwritingShared

    /**
     * Sello de creación siempre creciente: si el anterior no es menor
     * que ahora, va uno por encima, aunque el reloj retroceda.
     */
    fun madeAt(nowEpochSeconds: Long, previousEpochSeconds: Long?): Long =
        if (previousEpochSeconds == null || previousEpochSeconds < nowEpochSeconds) {
            nowEpochSeconds
        } else {
            previousEpochSeconds + 1
        }

    /** La entrada se ve si ya hay ficha o si se puede hacer una. */
    fun entryShown(hasCard: Boolean, modelOffered: Boolean, canRead: Boolean): Boolean =
        hasCard || offersMake(hasCard, modelOffered, canRead)
}
