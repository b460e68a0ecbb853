/*
 * Parses a JSON envelope into a list of anchor blocks and looks blocks up by id. fromEnvelope
 * reads the fingerprint map, parses the nested AST string, and builds one AnchorBlock per entry of
 * its blocks array, with line map, section path and fingerprint.
 */
package com.bradania.zotero.annotations

import org.json.JSONObject

class AnchorDocument(val blocks: List<AnchorBlock>) {
    /**
     * Built once at construction; with duplicate ids the later block wins the lookup, while blocks
     * keeps every entry.
     */
    private val byId: Map<String, AnchorBlock> = blocks.associateBy { it.id }

    fun block(id: String): AnchorBlock? = byId[id]

    companion object {
        /** Builds from the envelope: `{"ast": "<json>", "blockFingerprints": {...}}`. */
        fun fromEnvelope(envelopeJson: String): AnchorDocument {
            val envelope = JSONObject(envelopeJson)
            // Optional; a block whose id is absent here, or whose value is not an unsigned decimal
            // number, gets a null fingerprint because toULongOrNull rejects it.
            val fingerprints = envelope.optJSONObject("blockFingerprints")
            // The AST arrives as a string inside the envelope, so it is parsed a second time; a
            // missing ast key throws.
            val ast = JSONObject(envelope.getString("ast"))
            // Without a blocks array the document is empty rather than an error.
            val blocksJson = ast.optJSONArray("blocks") ?: return AnchorDocument(emptyList())
            val blocks = mutableListOf<AnchorBlock>()
            for (i in 0 until blocksJson.length()) {
                val block = blocksJson.getJSONObject(i)
                // Only id is required and throws if absent; other fields use opt defaults, e.g. a
                // missing pageIndex becomes 0.
                val id = block.getString("id")
                val lineMapJson = block.optJSONArray("lineMap")
                blocks.add(
                    AnchorBlock(
                        id = id,
                        kind = block.optString("kind"),
                        text = if (block.has("text") && !block.isNull("text")) block.getString("text") else null,
                        quads = parsePositions(block.optJSONArray("quads")),
                        lineMap = if (lineMapJson == null) {
                            // Matches the AnchorBlock default of no lines.
                            emptyList()
                        } else {
                            buildList {
                                for (j in 0 until lineMapJson.length()) {
                                    val line = lineMapJson.getJSONObject(j)
                                    add(
                                        AnchorLine(
                                            pageIndex = line.optInt("pageIndex"),
                                            pdfStartIndex = line.optInt("pdfStartIndex"),
                                            utf16Length = line.optInt("utf16Length"),
                                            blockTextOffset = line.optInt("blockTextOffset"),
                                            insertedSpaces = line.optJSONArray("insertedSpaces").ints(),
                                            omittedCharacters = line.optJSONArray("omittedCharacters").ints(),
                                        )
                                    )
                                }
                            }
                        },
                        sectionPath = block.optJSONArray("sectionPath").strings(),
                        fingerprint = fingerprints?.optString(id)?.toULongOrNull(),
                    )
                )
            }
            return AnchorDocument(blocks)
        }
    }
}
