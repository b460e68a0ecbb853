/*
 * Turns the substrate envelope JSON into reading items plus their AST source blocks. readEnvelope
 * reads the "ast" string and the line-join records, parses source blocks from both, then passes
 * the envelope and those sources to parseReadingItems, which converts each entry of "blocks" in
 * order and fills defaults for absent fields. Sources are built before items because each item's
 * line-join basis is looked up in them; parseEnvelope just unpacks the result into a pair.
 */
package com.bradania.zotero.reading

import org.json.JSONObject

internal fun readEnvelope(json: String): ParsedEnvelope {
    val envelope = JSONObject(json)
    val ast = envelope.getString("ast")
    val records = LineJoinRecords.read(envelope)
    val sources = SourceBlock.parseAll(ast, records)
    return ParsedEnvelope(items = parseReadingItems(envelope, sources), astJson = ast, sources = sources)
}

/**
 * Parse the substrate envelope JSON into its reading items plus each AST
 * block's source, keyed by `sourceBlockID`.
 */
internal fun parseEnvelope(json: String): Pair<List<ReadingItem>, Map<String, SourceBlock>> {
    val parsed = readEnvelope(json)
    return parsed.items to parsed.sources
}

internal fun parseReadingItems(
    envelope: JSONObject,
    sources: Map<String, SourceBlock>?,
): List<ReadingItem> {
    val blocks = envelope.getJSONArray("blocks")
    val out = ArrayList<ReadingItem>(blocks.length())
    for (i in 0 until blocks.length()) {
        val b = blocks.getJSONObject(i)
        val k = b.getJSONObject("kind")
        // optString yields an empty string for a missing key, so ifEmpty maps both missing and
        // empty text to null; the caption, equation number, caption block ID and float text follow
        // the same pattern.
        val raw = b.optString("text").ifEmpty { null }
        // An absent `sourceBlockID` reads as the empty string.
        val sourceBlockId = b.optString("sourceBlockID")
        val id = b.getString("id")
        val type = k.getString("type")
        val rawCaption = b.optString("captionText").ifEmpty { null }
        val continuesIntoNext = b.optBoolean("continuesIntoNext")
        // A block without a page counts as page 1.
        val sourcePage = b.optInt("sourcePage", 1)
        val equationNumber = b.optString("equationNumber").ifEmpty { null }
        val inkBucket = b.optLong("inkBucket", 0L)
        val inkIdentityJson = b.optString("inkIdentityJson", "{}")
        val inkCandidateJson = b.optString("inkCandidateJson", "{}")
        val captionBlockId = b.optString("captionBlockID").ifEmpty { null }
        val inlineMath = InlineMath.parse(b.optJSONArray("inlineMath"))
        // Looked up by `sourceBlockID`; null without sources or a matching block.
        val lineJoinBasis = sources?.get(sourceBlockId)?.lineJoinBasis(raw)
        val scripts = ReadingScripts.parse(b.optJSONArray("scripts"))
        val captionScripts = ReadingScripts.parse(b.optJSONArray("captionScripts"))
        val floatText = b.optString("floatText").ifEmpty { null }
        // Arguments are positional, so their order must match ReadingItem's constructor.
        out += ReadingItem(
            id,
            type,
            k.optInt("level", 0),
            raw,
            rawCaption,
            continuesIntoNext,
            sourcePage,
            sourceBlockId,
            equationNumber,
            inkBucket,
            inkIdentityJson,
            inkCandidateJson,
            captionBlockId,
            inlineMath,
            lineJoinBasis,
            scripts,
            captionScripts,
            floatText,
        )
    }
    return out
}
