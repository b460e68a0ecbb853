package com.bradania.zotero.cite.styles

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reference lists taken from the connected Zotero account, formatted by Zotero, with the phone
 * formatting locally whatever the account has not formatted.
 *
 * A reference is served from [ZoteroCitationCache] when the style has a cached line for it. Before
 * that, [refresh] asks the account for the version of every cached reference and has only the
 * missing or changed ones formatted again. Item keys are sent in chunks of [ITEM_KEYS_PER_REQUEST].
 *
 * The whole refresh is bounded by [timeoutMillis]. Sample and local items are never asked for, so
 * they are always formatted on the phone.
 */
public class ZoteroCitationSource(
    /** The account, or null when there is none behind this connection. */
    private val remote: ZoteroCitationFetching?,
    /** Where the account's formatting is cached, or null when there is no account. */
    private val accountRoot: File?,
    private val timeoutMillis: Long = 6_000L,
    private val log: (String) -> Unit = {},
) : CitationFormatSource {

    override suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> {
        if (remote != null && accountRoot != null) {
            val askable = requests.filter { request -> request.id?.let { isAskable(it) } ?: false }
            if (askable.isNotEmpty()) {
                // A timeout returns null and is ignored. Whatever batches finished before it are
                // already in the cache and are read below.
                withTimeoutOrNull(timeoutMillis) {
                    refresh(askable, style, remote, accountRoot)
                }
            }
        }
        // This runs even after a failed or timed-out refresh, so every request gets a reference.
        return withContext(Dispatchers.IO) {
            requests.associate { it.resultKey to reference(it, style) }
        }
    }

    /** One reference, offline if the account has nothing to say about it. */
    public fun reference(request: CiteRequest, style: CitationStyle): FormattedReference {
        val id = request.id
        if (id == null || request.record.local || accountRoot == null) {
            return DeviceCitationSource.format(CiteItemRecord.item(request.record, request.resultKey), style)
        }
        val entry = ZoteroCitationCache.load(id, request.groupId, accountRoot)
        val hit = entry?.styles?.get(ZoteroCitationCache.styleKey(style))
        if (hit != null) {
            val bib = CiteHTML.firstEntry(hit.bib)
            val citation = CiteHTML.parse(hit.citation)
            // An empty bibliography falls through to device formatting. An empty citation is
            // formatted locally next to the account's bibliography.
            if (!bib.isEmpty) {
                return FormattedReference(
                    entry = bib,
                    citation = if (citation.isEmpty) CiteFormatter.citation(item(request, entry), style) else citation,
                    origin = FormattedReference.Origin.LIBRARY,
                )
            }
        }
        return DeviceCitationSource.format(item(request, entry), style)
    }

    /** The cached item if there is one, else the record's own, keyed by the request's result key. */
    private fun item(request: CiteRequest, entry: ZoteroCitationCache.Entry?): CiteItem {
        val cached = entry?.item
        if (cached != null) {
            // The cached item takes the request's result key, so the output is keyed the way the
            // caller asked.
            cached.id = request.resultKey
            return cached
        }
        return CiteItemRecord.item(request.record, request.resultKey)
    }

    /**
     * Ask the account whatever the cache cannot answer, group by group.
     *
     * A reference is formatted again when it is missing its line in [style], or when the account
     * reports a version other than the cached one. Versions are asked only for references that have
     * a cached line. Both requests carry at most [ITEM_KEYS_PER_REQUEST] item keys each.
     *
     * Any failure other than cancellation is logged and ends the refresh.
     */
    private suspend fun refresh(
        requests: List<CiteRequest>,
        style: CitationStyle,
        account: ZoteroCitationFetching,
        root: File,
    ) {
        // A null group id becomes the empty key here and turns back into null below, so ungrouped
        // requests form one group.
        val byGroup = requests.groupBy { it.groupId.orEmpty() }

        for ((groupId, groupRequests) in byGroup) {
            val group = groupId.ifEmpty { null }
            // The sorted set drops duplicate ids, so each item is asked at most once per group.
            val ids = groupRequests.mapNotNull { it.id }.toSortedSet().toList()
            val cached = withContext(Dispatchers.IO) {
                ids.mapNotNull { id -> ZoteroCitationCache.load(id, group, root)?.let { id to it } }.toMap()
            }
            try {
                val styleKey = ZoteroCitationCache.styleKey(style)
                val stored = ids.filter { cached[it]?.styles?.get(styleKey) != null }
                val versions = HashMap<String, Int>()
                // For example, 120 stored ids go out as requests of 50, 50 and 20.
                for (batch in stored.chunked(ITEM_KEYS_PER_REQUEST)) {
                    versions.putAll(account.versions(batch, group))
                }

                // A cached line stays when the account reports no version or the cached one.
                val unformatted = ids.filter { id ->
                    val entry = cached[id]
                    if (entry != null && entry.styles[styleKey] != null) {
                        val version = versions[id]
                        // Only a reported version that differs from the cached one counts as
                        // changed. An item the account leaves out of its answer keeps its cached
                        // line.
                        version != null && version != entry.version
                    } else {
                        true
                    }
                }
                for (batch in unformatted.chunked(ITEM_KEYS_PER_REQUEST)) {
                    val fetched = account.formatted(batch, group, style)
                    withContext(Dispatchers.IO) {
                        for (entry in fetched) {
                            val merged = ZoteroCitationCache.merged(entry, style, cached[entry.key])
                            ZoteroCitationCache.store(merged, entry.key, group, root)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must escape, including the timeout from references(); the general
                // catch below would otherwise swallow it, and the timeout would no longer end the
                // refresh.
                throw e
            } catch (e: Exception) {
                // The cached and local formatting still serve this list.
                log("zotero formatting unavailable: ${e::class.simpleName}")
                // This ends the whole refresh, so groups not yet reached are not asked either.
                // Batches already stored stay in the cache.
                return
            }
        }
    }

    public companion object {

        /** Item keys sent per versions or formatted request. */
        public const val ITEM_KEYS_PER_REQUEST: Int = 50

        /** Sample items have no account to answer for them even when one is open. */
        public const val SAMPLE_ID_PREFIX: String = "sample-"

        /** Which references are worth asking for: neither sample items nor local records. */
        public fun isAskable(id: String): Boolean =
            !id.startsWith(SAMPLE_ID_PREFIX) && !id.startsWith("local:")
    }
}
