package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonIntStateOf
import java.time.Instant
import java.time.ZoneId

/**
 * Cuándo —y cuántas veces— la app hace las fichas sola, sin que nadie
 * toque nada.
 *
 * El disparo automático lo deciden tres cosas:
 *  - un tilde explícito ([setEnabled]),
 *  - fichas bajo la clave PROPIA solo si ese host fue aprobado
 *    ([approveOwnKey]),
 *  - un tope diario ([DAILY_CAP]) contado en el ledger ([countToday]).
 *
 * Un PDF que ya estaba al tildar no se hace solo: [next] solo mira los
 * llegados desde [sinceMillis].
 */
class PaperCardAuto(private val prefs: OwnKeyPrefs) {

    /**
     * Si el disparo automático está encendido. Lee la revisión antes,
     * para que quien observe se entere de cada cambio.
     */
    val isEnabled: Boolean
        get() {
            running()
            return prefs.bool(ENABLED_KEY)
        }

    /**
     * Desde cuándo autorizó. Los PDFs llegados ANTES del encendido
     * quedan fuera por fecha, no por memoria.
     */
    val sinceMillis: Long?
        get() = prefs.long(SINCE_KEY)?.takeIf { it > 0L }

    fun setEnabled(on: Boolean, nowMillis: Long = System.currentTimeMillis()) {
        prefs.setBool(ENABLED_KEY, on)
        if (on) {
            // El corte se fija al encender y no se mueve si ya estaba
            // encendida.
            if (sinceMillis == null) prefs.setLong(SINCE_KEY, nowMillis)
        } else {
            // Apagarla borra el corte y da de baja la aprobación de la
            // clave: una clave nueva vuelve a preguntar.
            prefs.setLong(SINCE_KEY, 0L)
            prefs.setString(OWN_KEY_HOST_KEY, null)
        }
        revision++
    }

    /** Aprueba ESA clave para el disparo automático. */
    fun approveOwnKey(host: String) {
        prefs.setString(OWN_KEY_HOST_KEY, host)
        revision++
    }

    fun ownKeyApproved(host: String): Boolean {
        running()
        return prefs.string(OWN_KEY_HOST_KEY) == host
    }

    /**
     * Si el disparo automático puede correr.
     *
     * Con clave PROPIA: solo si ese host fue aprobado y hoy no se llegó
     * al tope de [DAILY_CAP]. Sin ella: decide [deviceAllows].
     */
    fun allows(ownKeyHost: String?, deviceAllows: Boolean, nowMillis: Long = System.currentTimeMillis()): Boolean =
        when (ownKeyHost) {
            null -> deviceAllows
            else -> ownKeyApproved(ownKeyHost) && madeToday(nowMillis) < DAILY_CAP
        }

    /**
     * Los ya intentados, para no volver a chocar siempre con el mismo
     * PDF. Se recuerdan los últimos [TRIED_MEMORY]; el más viejo se
     * olvida.
     */
    fun tried(): Set<String> = prefs.string(TRIED_KEY)
        ?.split('\n')
        ?.filter { it.isNotEmpty() }
        ?.toHashSet()
        ?: emptySet()

    fun markTried(fileId: String) {
        val list = prefs.string(TRIED_KEY)
            ?.split('\n')
            ?.filter { it.isNotEmpty() && it != fileId }
            .orEmpty()
            .plus(fileId)
        prefs.setString(TRIED_KEY, list.takeLast(TRIED_MEMORY).joinToString("\n"))
    }

    /** Lo hecho hoy, según el ledger `día|cuenta`. */
    fun madeToday(nowMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Int {
        val stored = prefs.string(LEDGER_KEY)?.split('|') ?: return 0
        if (stored.size != 2 || stored[0] != day(nowMillis, zone)) return 0
        return stored[1].toIntOrNull() ?: 0
    }

    /** Suma una ficha a la cuenta del día. */
    fun countToday(nowMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) {
        prefs.setString(LEDGER_KEY, "${day(nowMillis, zone)}|${madeToday(nowMillis, zone) + 1}")
    }

    /** Lee la revisión para que el llamador siga los cambios. */
    private fun running(): Int = revision

    var revision by singletonIntStateOf(0)
        private set

    data class Candidate<T>(
        val fileId: String,
        val arrivedAtMillis: Long,
        val paper: T,
    )

    companion object {
        const val ENABLED_KEY = "bradania.ai.cards.auto"
        const val SINCE_KEY = "bradania.ai.cards.auto.since"
        const val OWN_KEY_HOST_KEY = "bradania.ai.cards.auto.ownKeyHost"
        const val LEDGER_KEY = "bradania.ai.cards.auto.ledger"
        const val TRIED_KEY = "bradania.ai.cards.auto.tried"
        const val DAILY_CAP = 20

        // Cuántos ids intentados se recuerdan.
        const val TRIED_MEMORY = 2000

        // Cinco minutos.
        const val TICK_MILLIS = 5 * 60 * 1000L

        fun day(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
            Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toString()

        /**
         * El próximo a hacer, del más viejo al más nuevo: entre los
         * llegados desde [sinceMillis] y aún no intentados, el primero
         * que todavía no tenga ficha.
         */
        fun <T> next(
            candidates: List<Candidate<T>>,
            sinceMillis: Long,
            tried: Set<String>,
            hasCard: (Candidate<T>) -> Boolean,
        ): Candidate<T>? =
            candidates
                .asSequence()
                .filter { it.arrivedAtMillis >= sinceMillis && it.fileId !in tried }
                .sortedBy { it.arrivedAtMillis }
                .firstOrNull { !hasCard(it) }
    }
}
