package com.bradania.zotero.zotero

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType.Companion.toMediaType

class ZoteroClient(
    context: Context,
    // Pinned account id; null = the account active at construction.
    pinnedAccountId: String?,
    apiBase: String,
    retry: ZoteroRetryPolicy = ZoteroRetryPolicy.NONE,
) {
    constructor(
        context: Context,
        pinnedAccountId: String? = null,
    ) : this(context, pinnedAccountId, "https://api.zotero.org", ZoteroRetryPolicy.STANDARD)

    private val appContext = context.applicationContext

    /** The account whose tokens and cache this client reads — fixed at construction. */
    val accountId: String? = pinnedAccountId ?: AccountStore.getActiveId()

    private fun lib(groupId: String) = libraryPath(userId, groupId)

    /** The Zotero user id requests are scoped to — the account id, or "anonymous" signed out. */
    val userId: String get() = accountId ?: "anonymous"

    /** This account's download-cache folder. */
    val cachedFilesDir: File
        get() = AccountStore.filesDir(appContext, userId)

    private val transport = ZoteroTransport(
        apiBase,
        { apiKey() },
        retry = retry,
    )

    fun isSignedIn() = accountId != null && AccountStore.tokens(accountId) != null

    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    fun apiKey(): String = accountId
        ?.let { AccountStore.tokens(it)?.apiKey }
        ?: throw ZoteroAuthException(401, "signed out", true)

    /** GET /keys/current — stores the account's username when the key reports one. */
    suspend fun refreshProfile() {
        val id = accountId ?: throw ZoteroAuthException(401, "signed out", true)
        val key = transport.getObject("/keys/current")
        key.optString("username").takeIf { it.isNotBlank() }?.let {
            AccountStore.updateProfile(accountId = id, username = it)
        }
    }

    /**
     * GET items/top + attachments in parallel.
     *
     * Progress reports the sum of both fetches' running totals.
     */
    suspend fun documents(
        groupId: String,
        onProgress: ((Int) -> Unit)? = null,
    ): LibraryListing = coroutineScope {
        val lib = lib(groupId)

        val topReceived = AtomicInteger()
        val attachmentsReceived = AtomicInteger()
        fun sum() = topReceived.get() + attachmentsReceived.get()

        val attJob = async {
            transport.getAllPages(
                path = "$lib/items",
                query = listOf("itemType" to "attachment", "format" to "json"),
                onReceived = { total ->
                    attachmentsReceived.set(total)
                    onProgress?.invoke(sum())
                },
            )
        }

        val top = transport.getAllPages(
            path = "$lib/items/top",
            query = listOf("format" to "json"),
            onReceived = { total ->
                topReceived.set(total)
                onProgress?.invoke(sum())
            },
        )
        val att = attJob.await()

        // Minimum across all responses — the weakest snapshot bounds the pair.
        val version = listOfNotNull(top.libraryVersion, att.libraryVersion).minOrNull() ?: 0

        buildListing(
            top.items.map(::parseItem),
            att.items.map(::parseItem),
            groupId,
            version,
        )
    }

    suspend fun libraryVersion(groupId: String): Int {
        val lib = lib(groupId)
        val response = transport.request(
            "GET",
            "$lib/items/top",
            listOf("format" to "versions", "limit" to "1"),
        )
        return response.libraryVersion
            ?: throw ZoteroApiException(response.code, "GET items/top: no Last-Modified-Version")
    }

    companion object {
        private const val ARXIV_DOI_PREFIX = "10.48550/arxiv."
        const val CHANGED_ITEMS_PAGE_SIZE = 50
        private const val FILE_METADATA_WRITES = 3
        const val ITEM_KEYS_PER_REQUEST = 50
        const val LINKED_FILE = "linked_file"
        const val MAX_FILENAME_BYTES = 100

        private val nameReserved = Regex("")
        private val nameBreaks = Regex("")
        private val nameThinSpaces = Regex("")
        private val nameInvisible = Regex("")
        private val nameSeparators = Regex("")
        private val nameNotInXml = Regex("")
        private val nameIsolates = Regex("")
        private val yearRegex = Regex("")
        private val doiPrefixRegex = Regex("""https?://doi\.org/""", RegexOption.IGNORE_CASE)
        private val arxivUrlRegex = Regex(
            """arxiv\.org/(?:abs|pdf)/([0-9]{4}\.[0-9]{4,5}(?:v\d+)?)""",
            RegexOption.IGNORE_CASE,
        )
        private val arxivLabelRegex = Regex("""arxiv:\s*([0-9]{4}\.[0-9]{4,5})""", RegexOption.IGNORE_CASE)
        private val arxivVersionRegex = Regex("")

        private val jsonMediaType = "application/json".toMediaType()
    }
}
