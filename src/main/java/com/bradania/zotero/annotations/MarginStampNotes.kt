package com.bradania.zotero.annotations

import android.content.SharedPreferences
import com.bradania.zotero.reading.ReadingAstCache
import java.security.MessageDigest

/**
 * Штампы на полях страниц: выбор страниц для поиска, HTML-формы, хранение и дайджест.
 */
object MarginStampNotes {
    /** Сколько первых страниц просматривать в поиске штампов. */
    const val STAMP_SEARCH_PAGES = 6

    /** Постоянное хранилище строк по ключу. */
    interface Store {
        fun get(key: String): String?
        fun set(key: String, value: String?)  // null — стереть
    }

    /**
     * Страницы-кандидаты из [annotations] вместе со следующими за ними, плюс страницы 0 и 1 —
     * всё в пределах [pageCount].
     */
    fun paperPages(annotations: ByteArray?, pageCount: Int): Set<Int> {
        // Null annotations give no candidates, so only pages 0 and 1 remain.
        val candidates = annotations?.let { MarginStampCleanup.candidatePages(it) } ?: emptySet()
        // Pages 0 and 1 are dropped when pageCount is below 2; pageCount 0 yields an empty set.
        return (candidates.flatMap { MarginStampCleanup.withNext(it) } + listOf(0, 1))
            .filterTo(HashSet()) { it in 0 until pageCount }
    }

    /**
     * Штампы бумажных страниц. С [noted] берутся кандидаты, уже отмеченные или ещё не
     * просканированные, и две первые отмеченные страницы. Без него — кандидаты плюс до
     * [STAMP_SEARCH_PAGES] первых страниц, пока не найдутся две со штампами.
     */
    suspend fun paperStamps(
        annotations: ByteArray?, pages: MarginStampCleanup.PageStamps, noted: ReadingAstCache.StampPages? = null,
    ): List<String> {
        val count = pages.pageCount()
        val paper = paperPages(annotations, count)
        if (noted != null) {
            val core = HashSet<Int>()
            for (page in paper) {
                // Pages at or past noted.scanned were never scanned, so they stay; earlier ones
                // stay only if already noted.
                if (page >= noted.scanned || page in noted.pages) core.add(page)
            }
            // The two lowest noted pages are always included, even when they are not candidates.
            val floor = noted.pages.filter { it in 0 until count }.sorted().take(2)
            core.addAll(floor)
            return pages.on(core).values.flatten().distinct()
        }
        val stampsByPage = HashMap<Int, List<String>>(pages.on(paper))
        var searched = 0
        for (i in 0 until minOf(count, STAMP_SEARCH_PAGES)) {
            if (searched == 2) break
            // Paper pages reuse the batch result; other pages are fetched one at a time and cached
            // so their stamps reach the result.
            val stamps = if (i in paper) stampsByPage[i] else pages.on(setOf(i))[i]?.also { stampsByPage[i] = it }
            // Paper pages among the first pages count toward the two as well.
            if (!stamps.isNullOrEmpty()) searched++
        }
        return stampsByPage.values.flatten().distinct()
    }

    /** Формы штампов: как есть и после HTML-экранирования; короткие отбрасываются. */
    fun htmlForms(stamps: Collection<String>): List<String> =
        (stamps.map { it.trim() } + stamps.map { escapeHtml(it.trim()) })
            .filter { it.length >= MarginStampQuotation.MIN_LENGTH }
            .distinct()

    /** HTML-экранирование: & < > ". */
    fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun store(prefs: SharedPreferences): Store = object : Store {
        override fun get(key: String): String? = prefs.getString(key, null)
        override fun set(key: String, value: String?) {
            val editor = prefs.edit()
            if (value == null) editor.remove(key) else editor.putString(key, value)
            editor.apply()
        }
    }

    /** Ключ из частей, разделённых символом \u001F. */
    fun id(vararg parts: String): String = parts.joinToString("\u001F")

    fun digest(stamps: Collection<String>): String {
        // Distinct and sorted, so order and duplicates do not change the digest: [b, a, a] and [a,
        // b] hash alike.
        val text = stamps.distinct().sorted().joinToString("\u001F")
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** Защёлка от параллельной обработки одного id. */
    class Running {
        private val ids = HashSet<String>()
        /**
         * False when the id is already running; only a true start should be paired with finish.
         */
        fun start(id: String): Boolean = synchronized(ids) { ids.add(id) }
        fun finish(id: String) { synchronized(ids) { ids.remove(id) } }
    }
}
