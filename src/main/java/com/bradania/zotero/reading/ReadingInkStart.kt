package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the identity and basis records that start an inking bucket.
 */
object ReadingInkStart {
    class Wire(val identityJson: String, val fullIdentityJson: String?)

    fun wire(
        identityJson: String,
        policy: (ByteArray) -> ByteArray = BradaniaCore::inkIdentityPolicy,
    ): Wire {
        val request = JSONObject()
            .put("function", "wireForm")
            .put("identity", identityJson)
        /**
         * Any failure in the policy call or in JSON parsing falls back to the raw identity with no
         * full identity.
         */
        val response = runCatching {
            JSONObject(String(policy(request.toString().toByteArray()), Charsets.UTF_8))
        }.getOrNull() ?: return Wire(identityJson, null)
        val wire = response.opt("wireForm") as? String ?: return Wire(identityJson, null)
        // The full identity is kept only for ordinal or card identities that were not stripped.
        val framed = response.optBoolean("hasOrdinal") || response.optBoolean("namesCard")
        /**
         * The full identity survives only when it is framed and the policy did not strip it.
         */
        val full = identityJson.takeIf { framed && !response.optBoolean("isStripped") }
        return Wire(wire, full)
    }

    class Start(val identityJson: String, val basisJson: String?, val deviceBasisJson: String? = null)

    /** The anchor text for a block's basis: none for cards, otherwise the
     *  ink basis's line-join text or the item's own text. */
    fun anchorText(item: ReadingItem): String? =
        if (isCard(item)) null
        else item.inkBasis?.lineJoinText ?: item.text

    /**
     * Equations count as cards, so they get no anchor text.
     */
    fun isCard(item: ReadingItem): Boolean =
        item.isFigureCard || item.type == "equation"

    /** The stored basis for a bucket-starting stroke, or null when the core
     *  call fails or returns none. */
    fun basis(
        item: ReadingItem,
        paper: ReadingInkPaper,
        fullIdentityJson: String?,
        core: (ByteArray) -> ByteArray = BradaniaCore::inkWrittenBasis,
    ): String? {
        val request = JSONObject()
            .put("blockID", item.sourceBlockId)
            .put("page", item.sourcePage!!)
            .put("lastPage", (paper.lastPage(item.sourceBlockId) ?: item.sourcePage)!!)
            .put("documentTexts", JSONArray(paper.texts))
        // Absent text, kind and full identity are left out of the request rather than sent as
        // null.
        anchorText(item)?.let { request.put("text", it) }
        paper.kind(item.sourceBlockId)?.let { request.put("kind", it) }
        if (fullIdentityJson != null) request.put("fullIdentity", fullIdentityJson)
        val captured = runCatching {
            JSONObject(String(core(request.toString().toByteArray()), Charsets.UTF_8))
        }.getOrNull() ?: return null
        return captured.opt("basis") as? String
    }

    /** Resolves the wire identity and, when [startsBucket], the written and
     *  device bases. */
    fun of(
        item: ReadingItem,
        paper: ReadingInkPaper?,
        startsBucket: Boolean,
        policy: (ByteArray) -> ByteArray = BradaniaCore::inkIdentityPolicy,
        core: (ByteArray) -> ByteArray = BradaniaCore::inkWrittenBasis,
    ): Start {
        val wire = wire(item.inkIdentityJson, policy)
        // The written basis needs a paper.
        val basis = if (startsBucket && paper != null)
            basis(item, paper, wire.fullIdentityJson, core) else null
        // The device record is still built for every bucket start, even with a null basis or no
        // paper. An empty block ID becomes null.
        val device = if (startsBucket) InkDeviceRecord.Basis.written(
            basis,
            text = anchorText(item),
            blockID = item.sourceBlockId.ifEmpty { null },
            kind = paper?.kind(item.sourceBlockId),
            page = item.sourcePage,
            lastPage = (paper?.lastPage(item.sourceBlockId) ?: item.sourcePage)!!,
        ) else null
        // Start carries the wire form, not the identity passed in, unless the policy call failed.
        return Start(wire.identityJson, basis, device?.json)
    }
}
