/*
 * Reads and writes JSON while keeping numbers and keywords as their exact source text, so a parse
 * followed by a write reproduces them. Reader walks the decoded UTF-8 text with a single cursor
 * that all its methods share. value builds maps, lists, strings and Raw values, while
 * readingBuckets scans only the top-level reading array and slices each entry's source text
 * without building it. write turns a parsed tree back into compact text, and quote escapes
 * strings. Bucket reparses its stored text, so it depends on the reader and the writer agreeing.
 */
package com.bradania.zotero.ink

/**
 * A small JSON reader and writer that keeps numbers and keywords as their source text, so
 * a parse-and-write reproduces them verbatim.
 *
 * A value is `null`, a `String`, a [Raw] number or keyword, a `List<Any?>`, or a
 * `MutableMap<String, Any?>`.
 */
object InkDocText {

    /** Throws [IllegalArgumentException] on input it cannot read. */
    fun parse(doc: ByteArray): Any? = Reader(String(doc, Charsets.UTF_8)).document()

    /**
     * A value copied as its source characters, so it survives a parse-and-write untouched.
     */
    data class Raw(val text: String)

    /** One entry of a document's `reading` array. */
    class Bucket(
        val bucket: Long,
        /** The entry's `identity` value as source text, when present and not null. */
        val identity: String?,
        /** The entry's whole source text. */
        val text: String,
        /** The entry's `basis` value as source text, when present and not null. */
        val basis: String? = null,
    ) {
        /**
         * The `identity` field of the parsed [basis], written back as text; null when there
         * is no basis, it is not an object, or it has no identity. Computed lazily.
         */
        val basisIdentity: String? by lazy {
            // Any parse failure of the basis becomes null through runCatching rather than
            // throwing. A basis that parses to a list or a scalar fails the cast and also gives
            // null. The identity is re-emitted by write, so its spacing is dropped: { "a" : 1 }
            // becomes {"a":1}.
            @Suppress("UNCHECKED_CAST")
            (basis?.let { runCatching { parse(it.toByteArray(Charsets.UTF_8)) }.getOrNull() }
                as? Map<String, Any?>)?.get("identity")?.let { write(it) }
        }

        // identity must be JSON text, such as a quoted string, or parse throws. Text that is not
        // an object makes the cast throw. bucket and basis are carried over unchanged.
        fun withIdentity(identity: String): Bucket {
            @Suppress("UNCHECKED_CAST")
            val doc = (parse(text.toByteArray(Charsets.UTF_8)) as Map<String, Any?>).toMutableMap()
            // toMutableMap keeps insertion order, so replacing an existing identity keeps its
            // place among the fields, while a missing identity is appended last.
            doc["identity"] = parse(identity.toByteArray(Charsets.UTF_8))
            return Bucket(bucket, identity, write(doc), basis)
        }
    }

    /** The entries of the document's top-level `reading` array. */
    fun readingBuckets(doc: ByteArray): List<Bucket> =
        Reader(String(doc, Charsets.UTF_8)).readingBuckets()

    /**
     * Output has no spaces or newlines. Only Raw values keep their source spelling; strings are
     * re-escaped by quote.
     */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private class Reader(private val s: String) {
        // Cursor into s. Each reader method leaves it just past what it consumed.
        private var i = 0
        private val n = s.length

        fun document(): Any? {
            ws(); val v = value(); ws()
            // A whole-document parse rejects anything after the first value. For example, "1 2"
            // reads 1, skips the space, then fails with i at 2 and n at 3.
            require(i == n) { "JSON: trailing text at $i" }
            return v
        }

        /** Scans the top-level object, skipping every field but `reading`. */
        fun readingBuckets(): List<Bucket> {
            val out = mutableListOf<Bucket>()
            // Only a top-level object is scanned; any other document fails here.
            ws(); expect('{')
            while (true) {
                ws(); if (peek() == '}') break
                val key = string(); ws(); expect(':'); ws()
                // A reading value that is not an array is skipped like any other field. Several
                // reading keys each add their entries in order.
                if (key == "reading" && peek() == '[') {
                    i++
                    while (true) {
                        ws(); if (peek() == ']') { i++; break }
                        // Entries without a bucket field are dropped, and out keeps document
                        // order.
                        bucket()?.let(out::add)
                        ws(); if (peek() == ',') i++
                    }
                } else skip()
                ws(); if (peek() == ',') i++
            }
            return out
        }

        /** Reads one entry; null when it has no `bucket` field. `identity` and `basis` are
         *  kept as source text, every other field is skipped. */
        private fun bucket(): Bucket? {
            // start marks the opening brace, so the entry's whole source, braces included, can be
            // sliced once the closing brace is consumed.
            val start = i
            expect('{')
            var bucket: Long? = null
            var identity: String? = null
            var basis: String? = null
            while (true) {
                ws(); if (peek() == '}') { i++; break }
                val key = string(); ws(); expect(':'); ws()
                // A repeated key is simply reassigned, so the last one wins. bucket must be a
                // plain integer literal: 1.5 or "3" reaches toLong as its source text and throws
                // NumberFormatException.
                when (key) {
                    "identity" -> {
                        val from = i; skip()
                        // The slice is raw source with its quotes and escapes intact. An explicit
                        // null counts as absent.
                        identity = s.substring(from, i).takeIf { it != "null" }
                    }
                    "basis" -> {
                        val from = i; skip()
                        basis = s.substring(from, i).takeIf { it != "null" }
                    }
                    "bucket" -> bucket = scalar().toLong()
                    else -> skip()
                }
                ws(); if (peek() == ',') i++
            }
            // The slice ends just past the closing brace consumed in the loop.
            return bucket?.let { Bucket(it, identity, s.substring(start, i), basis) }
        }

        /** A value by its shape; numbers and keywords are kept as their source text. */
        private fun value(): Any? = when (peek()) {
            '{' -> {
                // mutableMapOf keeps insertion order, so a duplicate key keeps its first position
                // but takes its last value.
                i++
                mutableMapOf<String, Any?>().also { map ->
                    while (true) {
                        ws(); if (peek() == '}') { i++; break }
                        val key = string(); ws(); expect(':'); ws()
                        map[key] = value()
                        ws(); if (peek() == ',') i++
                    }
                }
            }
            '[' -> {
                i++
                mutableListOf<Any?>().also { list ->
                    while (true) {
                        ws(); if (peek() == ']') { i++; break }
                        list.add(value())
                        ws(); if (peek() == ',') i++
                    }
                }
            }
            '"' -> string()
            else -> scalar().let { if (it == "null") null else Raw(it) }
        }

        /** Skips a value without an opinion on any of it: strings are read whole so the
         *  brackets inside them don't count. */
        private fun skip() {
            // depth counts open brackets. The first step on the opening bracket makes it 1, and
            // returning when it falls back to 0 leaves i just past the matching closer. For
            // {"a":[1]}, depth goes 1, 2, 1, 0, and the string "a" is read whole without changing
            // it.
            var depth = 0
            when (peek()) {
                '"' -> string()
                '{', '[' -> while (true) {
                    when (peek()) {
                        '"' -> string()
                        '{', '[' -> { depth++; i++ }
                        '}', ']' -> { depth--; i++ }
                        else -> i++
                    }
                    if (depth == 0) return
                }
                else -> scalar()
            }
        }

        private fun scalar(): String {
            val from = i
            // A scalar is any run up to a comma, closer or whitespace, taken as-is, so 1e5, -0 and
            // true all come back unchanged.
            while (i < n && s[i] !in ",}] \t\r\n") i++
            require(i != from) { "JSON: a value expected at $from" }
            return s.substring(from, i)
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                // Escapes are decoded as they are read. Any other escaped character, such as a
                // quote or a slash, is appended as itself.
                require(i < n) { "JSON: unterminated string" }
                val c = s[i++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        require(i < n) { "JSON: unterminated escape" }
                        when (val e = s[i++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'u' -> {
                                require(i + 4 <= n) { "JSON: short \\u escape" }
                                out.append(s.substring(i, i + 4).toInt(16).toChar())
                                i += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun ws() {
            while (i < n && s[i] in " \t\r\n") i++
        }

        private fun peek(): Char {
            // Every loop ends through peek on truncated input, so reading never runs past n.
            require(i < n) { "JSON: unexpected end" }
            return s[i]
        }

        private fun expect(c: Char) {
            require(peek() == c) { "JSON: '$c' expected at $i" }
            i++
        }
    }

    /**
     * Map keys must be Strings. Only null, Raw, String, Map and List are accepted, so a Kotlin Int
     * or Boolean must be wrapped in Raw first.
     */
    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Raw -> out.append(value.text)
            is String -> quote(value, out)
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    quote(k as String, out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { idx, item ->
                    if (idx > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("JSON: cannot write ${value::class.simpleName}")
        }
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c.code < 0x20) out.append("\\u%04x".format(c.code)) else out.append(c)
        }
        out.append('"')
    }
}
