package com.bradania.zotero.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * A PDF's named destinations and links, and some document metadata, as the core
 * decodes them from its JSON.
 */
data class CoreEmbeddedStructure(
    val producer: String?,
    val creator: String?,
    val isMarked: Boolean,
    val hasOutlines: Boolean,
    val destinations: List<NamedDestination>,
    val links: List<Link>,
) {
    /** A resolved destination: a page and an optional position on it. */
    data class Destination(val page: Int, val top: Double?, val left: Double?)

    /**
     * Where a destination lands in the book's own numbering, e.g. the chapter or section
     * number it names.
     */
    data class Anchor(val kind: String, val number: String, val headingDepth: Int?) {
        /**
         * Kind matching is exact and case-sensitive, so a kind in any other case matches none of
         * these checks.
         */
        val isChapter: Boolean get() = kind == "chapter"
        /**
         * Only these three kinds count as sections. A "chapter" anchor is never also a section.
         */
        val isSectionOfAChapter: Boolean
            get() = kind == "section" || kind == "subsection" || kind == "subsubsection"
        val isCite: Boolean get() = kind == "cite"
    }

    /** A destination reachable by name. */
    data class NamedDestination(val name: String, val destination: Destination, val anchor: Anchor?)

    /** A link annotation with its rectangle given by its bottom-left corner and size. */
    data class Link(
        val page: Int,
        val left: Double,
        val bottom: Double,
        val width: Double,
        val height: Double,
        val isUri: Boolean,
        /** The named destination the link points at, when it points by name. */
        val destinationName: String?,
        /** The resolved destination, when the link points at a page. */
        val destination: Destination?,
        /** Where the destination lands in the book's numbering, when the core resolved it. */
        val anchor: Anchor?,
    ) {
        /**
         * This is the rectangle's far x edge. For example, left 72 and width 100 give right 172.
         */
        val right: Double get() = left + width
        /**
         * Height is added to bottom, so top is the larger y. For example, bottom 700 and height 12
         * give top 712.
         */
        val top: Double get() = bottom + height
    }

    companion object {
        /** Parses the JSON the core returns; malformed input throws [org.json.JSONException]. */
        fun decode(bytes: ByteArray): CoreEmbeddedStructure {
            // The bytes are always read as UTF-8.
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            return CoreEmbeddedStructure(
                producer = root.optStringOrNull("producer"),
                creator = root.optStringOrNull("creator"),
                isMarked = root.optBoolean("marked", false),
                hasOutlines = root.optBoolean("outlines", false),
                destinations = root.getJSONArray("destinations").objects().map { item ->
                    NamedDestination(
                        name = item.getString("name"),
                        destination = item.getJSONObject("destination").let {
                            // "page" is required, and a missing page throws. An absent or
                            // JSON-null "top" or "left" becomes null.
                            Destination(
                                it.getInt("page"),
                                it.optDoubleOrNull("top"),
                                it.optDoubleOrNull("left"),
                            )
                        },
                        anchor = item.optJSONObject("anchor")?.let {
                            // "kind" and "number" are required. An absent "depth" gives a null
                            // headingDepth.
                            Anchor(
                                kind = it.getString("kind"),
                                number = it.getString("number"),
                                headingDepth = if (it.has("depth")) it.getInt("depth") else null,
                            )
                        },
                    )
                },
                links = root.getJSONArray("links").objects().map { item ->
                    val rect = item.getJSONArray("rect")
                    // "rect" holds left, bottom, width and height in that order. Fewer than four
                    // entries throws, and extra entries are ignored.
                    Link(
                        page = item.getInt("page"),
                        left = rect.getDouble(0),
                        bottom = rect.getDouble(1),
                        width = rect.getDouble(2),
                        height = rect.getDouble(3),
                        isUri = item.optBoolean("uri", false),
                        destinationName = item.optStringOrNull("name"),
                        destination = item.optJSONObject("destination")?.let {
                            Destination(
                                it.getInt("page"),
                                it.optDoubleOrNull("top"),
                                it.optDoubleOrNull("left"),
                            )
                        },
                        anchor = item.optJSONObject("anchor")?.let {
                            Anchor(
                                kind = it.getString("kind"),
                                number = it.getString("number"),
                                headingDepth = if (it.has("depth")) it.getInt("depth") else null,
                            )
                        },
                    )
                },
            )
        }

        /**
         * Every entry must be an object, otherwise this throws. An empty array gives an empty
         * list.
         */
        private fun JSONArray.objects(): List<JSONObject> =
            (0 until length()).map { getJSONObject(it) }

        /**
         * An explicit JSON null counts as absent here, unlike in optStringOrNull.
         */
        private fun JSONObject.optDoubleOrNull(key: String): Double? =
            if (has(key) && !isNull(key)) getDouble(key) else null
    }
}
