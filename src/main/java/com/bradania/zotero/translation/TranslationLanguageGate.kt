/*
 * Reads the bundled JSON resource once, on first access, into a list of per-target verdicts and
 * answers lookups by language code against that list. Status keys become enum values, and statusOf
 * also falls back to pending when no verdict exists. onDeviceLanguages keeps only the on-device
 * targets that TranslationTargetLanguage.named resolves to a non-null language.
 */
package com.bradania.zotero.translation

import org.json.JSONObject

/**
 * The per-language on-device translation gate's verdicts, read from the bundled JSON resource.
 * A language whose verdict is missing or unknown counts as pending.
 */
object TranslationLanguageGate {

    private const val RESOURCE = "/translation/language-gate-v1.json"

    data class Verdict(
        val target: String,
        val status: Status,
        val run: String?,
        val proseParagraphs: Int?,
        val proseAnyIssueRate: Double?,
        val proseLeakRate: Double?,
    )

    enum class Status(val key: String) {
        ON_DEVICE("onDevice"),
        BELOW_BAR("belowBar"),
        PENDING("pending"),
        ;

        companion object {
            /**
             * An unrecognised key such as "offline" maps to PENDING instead of throwing.
             */
            fun of(key: String): Status = entries.firstOrNull { it.key == key } ?: PENDING
        }
    }

    val verdicts: List<Verdict> by lazy {
        val stream = requireNotNull(TranslationLanguageGate::class.java.getResourceAsStream(RESOURCE)) {
            "language-gate-v1.json is missing from resources"
        }
        val raw = stream.reader(Charsets.UTF_8).use { it.readText() }
        // The root must hold a "pairs" array, and each entry needs string "target" and "status"
        // fields, or a JSONException is raised.
        val array = JSONObject(raw).getJSONArray("pairs")
        (0 until array.length()).map { index ->
            val pair = array.getJSONObject(index)
            // A numeric field that is absent or JSON null becomes null.
            Verdict(
                target = pair.getString("target"),
                status = Status.of(pair.getString("status")),
                run = pair.optString("run", null),
                proseParagraphs = if (pair.isNull("proseParagraphs")) null else pair.getInt("proseParagraphs"),
                proseAnyIssueRate = if (pair.isNull("proseAnyIssueRate")) null else pair.getDouble("proseAnyIssueRate"),
                proseLeakRate = if (pair.isNull("proseLeakRate")) null else pair.getDouble("proseLeakRate"),
            )
        }
    }

    /**
     * This is a linear scan, so when targets are duplicated the first entry wins.
     */
    fun verdict(code: String): Verdict? = verdicts.firstOrNull { it.target == code }

    fun statusOf(code: String): Status = verdict(code)?.status ?: Status.PENDING

    /** The known languages whose verdict is on-device. */
    val onDeviceLanguages: List<TranslationTargetLanguage> by lazy {
        verdicts.filter { it.status == Status.ON_DEVICE }
            .mapNotNull { verdict -> TranslationTargetLanguage.named(verdict.target) }
    }
}
