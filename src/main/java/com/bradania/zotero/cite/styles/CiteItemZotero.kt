package com.bradania.zotero.cite.styles

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [CiteItem] directly from a flat Zotero (v3) JSON item — with no citeproc runtime.
 *
 * A Zotero item already carries exactly what a [CiteItem] wants, so most mapping is plain
 * field copies; the only real work is (a) collapsing Zotero's venue fields (`publicationTitle`,
 * `bookTitle`, …) into [CiteItem.containerTitle], (b) binning authors by creator *role*
 * (`author` vs `editor`), and (c) parsing the free-text fields a Zotero item keeps in loose
 * strings — the `Field: value` lines in `extra`, the free-text `date`, and `accessDate`.
 */
internal object CiteItemZotero {

    /** Zotero `itemType` → the CSL item type the bundled styles render. */
    val zoteroTypes: Map<String, String> = mapOf(
        "journalArticle" to "article-journal",
        "magazineArticle" to "article-magazine",
        "newspaperArticle" to "article-newspaper",
        "book" to "book",
        "bookSection" to "chapter",
        "conferencePaper" to "paper-conference",
        "thesis" to "thesis",
        "report" to "report",
        "webpage" to "webpage",
        "blogPost" to "post-weblog",
        "forumPost" to "post",
        "preprint" to "article",
        "manuscript" to "manuscript",
        "encyclopediaArticle" to "entry-encyclopedia",
        "dictionaryEntry" to "entry-dictionary",
        "document" to "document",
        "dataset" to "dataset",
        "computerProgram" to "software",
        "standard" to "standard",
        "patent" to "patent",
    )

    /** The creator roles that are bibliographic authors; editors are kept apart and every other role is dropped. */
    private val authorRoles = setOf(
        "author", "presenter", "programmer", "inventor", "artist",
        "director", "podcaster", "cartographer", "interviewee", "sponsor", "performer",
    )

    /**
     * Build a [CiteItem] from a v3 Zotero [item] JSON object.
     *
     * @param key optional item key used as the item [CiteItem.id]; falls back to the item's own `key`.
     * @param parsedDate optional item-level `parsedDate` to prefer over [CiteItem.issued]'s free-text parse.
     */
    fun item(item: JSONObject, key: String? = null, parsedDate: String? = null): CiteItem {
        // Blank or whitespace-only values become null, so every `?:` chain below skips an empty
        // field and falls through to the next.
        fun text(name: String): String? = string(item.opt(name))?.trim()?.takeUnless { it.isEmpty() }

        // An item with no itemType is treated as a journal article.
        val itemType = text("itemType") ?: "journalArticle"

        // The `Field: value` lines of the `extra` field; a DOI there backs up the DOI field.
        val extra = extraLines(text("extra"))

        // Authors vs editors, by creator role. `name` (institutional) is literal; otherwise we
        // keep a family/given split (CSL sorts/initializes on the split, so keep it when known).
        val authors = mutableListOf<CiteItem.Name>()
        val editors = mutableListOf<CiteItem.Name>()
        val creators = item.opt("creators") as? JSONArray
        if (creators != null) for (i in 0 until creators.length()) {
            val creator = creators.opt(i) as? JSONObject ?: continue
            // A creator with no creatorType counts as an author.
            val role = string(creator.opt("creatorType")) ?: "author"
            val name = when {
                // A non-blank `name` wins even when lastName/firstName are also present.
                !string(creator.opt("name"))?.trim().isNullOrEmpty() ->
                    CiteItem.Name.literal(string(creator.opt("name"))!!.trim())
                else -> {
                    val last = string(creator.opt("lastName"))?.trim()?.takeUnless { it.isEmpty() }
                    val first = string(creator.opt("firstName"))?.trim()?.takeUnless { it.isEmpty() }
                    when {
                        // A creator with no usable name at all is skipped entirely, whatever its
                        // role.
                        last == null && first == null -> continue
                        // Only both parts give a family/given split. A lone last or first name is
                        // kept literal, so it is never reduced to an initial.
                        last != null && first != null -> CiteItem.Name(last, first)
                        else -> CiteItem.Name.literal(last ?: first!!)
                    }
                }
            }
            when {
                // Editor is tested first and kept apart. Any role in neither list (translator,
                // contributor, …) is dropped.
                role == "editor" -> editors += name
                role in authorRoles -> authors += name
                else -> {} // contributors / translators are not bibliographic authors here
            }
        }

        // The venue Zotero stores under per-type field names, collapsed to one containerTitle.
        val containerTitle =
            text("publicationTitle") ?: text("proceedingsTitle") ?: text("bookTitle") ?:
            text("websiteTitle") ?: text("blogTitle") ?: text("forumTitle") ?:
            text("encyclopediaTitle") ?: text("dictionaryTitle")
        // The first non-blank field wins in this order. With publisher "A" and university "B", the
        // publisher is "A".
        val publisher =
            text("publisher") ?: text("university") ?: text("institution") ?: text("repository") ?:
            text("label") ?: text("company")

        // With no key argument and no `key` field the id is empty. An itemType missing from
        // zoteroTypes is passed to fromCsl unchanged, as if it were already a CSL type.
        return CiteItem(
            id = key ?: text("key") ?: "",
            type = CiteItem.Kind.fromCsl(zoteroTypes[itemType] ?: itemType),
            title = text("title"),
            authors = authors,
            editors = editors,
            containerTitle = containerTitle,
            collectionTitle = text("series"),
            volume = text("volume"),
            issue = text("issue"),
            page = text("pages"),
            publisher = publisher,
            publisherPlace = text("place"),
            edition = text("edition"),
            genre = text("thesisType") ?: text("reportType") ?: text("websiteType") ?: text("genre"),
            number = text("reportNumber") ?: text("archiveID") ?: text("number"),
            doi = text("DOI") ?: extra["doi"],
            url = text("url"),
            isbn = text("ISBN"),
            // Prefer the per-item parsedDate; fall back to the free-text date.
            issued = parsedDate?.let(CiteDates::parse) ?: text("date")?.let(CiteDates::parse),
            accessed = text("accessDate")?.let(CiteDates::parse),
            language = text("language"),
        )
    }

    /** A JSON scalar that may not have loaded as a String — tolerate the types org.json hands back. */
    internal fun string(value: Any?): String? = when (value) {
        is String -> value
        is Number -> value.toString()
        else -> null
    }

    /** Parse `Field: value` lines from a Zotero `extra` blob into a map keyed by the lowercased, trimmed field name. */
    fun extraLines(extra: String?): Map<String, String> =
        (extra ?: "").lines().mapNotNull { line ->
            EXTRA_LINE.find(line)?.let { it.groupValues[1].lowercase() to it.groupValues[2] }
        }.toMap()

    private val EXTRA_LINE = Regex("""^\s*([A-Za-z ]+?)\s*:\s*(.+?)\s*$""")
}
