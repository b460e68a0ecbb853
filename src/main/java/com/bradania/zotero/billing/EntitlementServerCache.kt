package com.bradania.zotero.billing

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONObject

/**
 * Local persisted copy of the server entitlement response, keyed by Pro account id, so a
 * cold-launch reads it synchronously before any network call.
 *
 * Each account's cached snapshot keeps `proOwned = true` trusted until
 * `fetchedAt + offlineGraceSeconds` (30 d by default). The account id is the map key, so claims
 * about one account stay separate from another's.
 *
 * Backed by SharedPreferences (single JSON blob under [KEY]); tests inject [MemoryStorage].
 * Process-wide handle via [init] + [shared].
 */
@SuppressLint("StaticFieldLeak")
class EntitlementServerCache(
    private val storage: Storage,
) {
    /** Cached per-account snapshot. */
    data class Entry(
        val proOwned: Boolean,
        /** Where Pro came from; null when absent. */
        val proSource: String?,
        /** Epoch millis of the server trial's first start on the account, or null when never
         *  started. */
        val trialStartedAtMillis: Long?,
        /** Unix epoch millis of the fetch that produced this snapshot (offline grace anchor). */
        val fetchedAtMillis: Long,
        /** Server clock at the fetch (unix millis). */
        val serverTimeMillis: Long,
        val cacheTtlSeconds: Long,
        /** How long `proOwned=true` stays trusted after `fetchedAtMillis`. */
        val offlineGraceSeconds: Long,
        /** The account's Student purchase, or null when none is known. */
        val studentPurchase: EntitlementServer.StudentPurchase? = null,
    )

    /** Union of the cached entries across every account: Pro while any entry is within its
     *  offline grace, and the earliest known trial start. */
    data class Merged(val ownsPro: Boolean, val trialStartedAtMillis: Long?) {
        companion object { val EMPTY = Merged(ownsPro = false, trialStartedAtMillis = null) }
    }

    /** The cached entry for [accountId], or null when nothing is stored for it. */
    fun entry(accountId: String): Entry? = load()[accountId]

    /** Every account id with a cached snapshot, in stored order. */
    fun accountIds(): List<String> = load().keys.toList()

    /** Union across every cached account. The `trialStartedAtMillis` is kept (min-merged) even
     *  when that account's snapshot has aged past its grace. */
    fun merged(now: Long = System.currentTimeMillis()): Merged {
        var owns = false
        var trialStart: Long? = null
        for (entry in load().values) {
            // Inclusive bound in millis: with the default grace of 2_592_000 s, a fetch at T keeps
            // Pro owned through T + 2_592_000_000 ms and drops it one millisecond later.
            if (entry.proOwned && now - entry.fetchedAtMillis <= entry.offlineGraceSeconds * 1000L) {
                owns = true
            }
            // The Pro check must run before this continue, because an entry without a trial start
            // can still grant Pro.
            val cached = entry.trialStartedAtMillis ?: continue
            trialStart = if (trialStart == null) cached else minOf(trialStart, cached)
        }
        return Merged(ownsPro = owns, trialStartedAtMillis = trialStart)
    }

    /** True when ANY cached account reported `proOwned=true`, regardless of grace or expiry. */
    fun anyProOwned(): Boolean = load().values.any { it.proOwned }

    /** Every cached entry's `studentPurchase`, across all cached accounts, in stored order.
     *  No grace gate is applied. */
    fun studentPurchases(): List<EntitlementServer.StudentPurchase> =
        load().values.mapNotNull { it.studentPurchase }

    /** True when [accountId]'s cached snapshot is still within its `cacheTtlSeconds` TTL. */
    fun isFresh(accountId: String, now: Long = System.currentTimeMillis()): Boolean {
        val entry = entry(accountId) ?: return false
        // Strict bound, unlike the grace check: with the default 86_400 s TTL, a fetch at T is
        // stale at exactly T + 86_400_000 ms.
        return now - entry.fetchedAtMillis < entry.cacheTtlSeconds * 1000L
    }

    /** Stores a successful fetch's snapshot as the [accountId] entry. A null `studentPurchase`
     *  in the snapshot keeps the previously cached one. */
    fun store(snapshot: EntitlementServer.Snapshot, accountId: String, fetchedAtMillis: Long = System.currentTimeMillis()) {
        // Read-modify-write of the whole map so other accounts' entries survive the update.
        val entries = load().toMutableMap()
        entries[accountId] = Entry(
            proOwned = snapshot.proOwned,
            proSource = snapshot.proSource,
            trialStartedAtMillis = snapshot.trialStartedAtMillis,
            fetchedAtMillis = fetchedAtMillis,
            serverTimeMillis = snapshot.serverTimeMillis,
            cacheTtlSeconds = snapshot.cacheTtlSeconds,
            offlineGraceSeconds = snapshot.offlineGraceSeconds,
            studentPurchase = snapshot.studentPurchase ?: entries[accountId]?.studentPurchase,
        )
        save(entries)
    }

    /** Drops cached snapshots for accounts not in [keeping]. */
    fun prune(keeping: Collection<String>) {
        // An empty collection keeps nothing and wipes the stored blob.
        val keep = keeping.toSet()
        val entries = load().filterKeys { it in keep }
        save(entries)
    }

    /** Wipes every cached snapshot. */
    fun removeAll() = save(emptyMap())

    @Synchronized
    private fun load(): Map<String, Entry> {
        // A missing or unparseable blob reads as an empty cache rather than failing the caller.
        val raw = storage.read() ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        // Keeps the key order from json.keys(), which is the "stored order" the public getters
        // promise.
        val out = LinkedHashMap<String, Entry>()
        for (key in json.keys()) {
            // Values that aren't JSON objects are skipped, not turned into default entries.
            val obj = json.optJSONObject(key) ?: continue
            out[key] = Entry(
                proOwned = obj.optBoolean("proOwned", false),
                proSource = obj.optString("proSource").ifEmpty { null },
                trialStartedAtMillis = obj.optLong("trialStartedAt", -1L).takeIf { it >= 0 },
                fetchedAtMillis = obj.optLong("fetchedAt", 0L),
                serverTimeMillis = obj.optLong("serverTime", 0L),
                cacheTtlSeconds = obj.optLong("cacheTtl", 86_400L),
                offlineGraceSeconds = obj.optLong("offlineGrace", 2_592_000L),
                studentPurchase = EntitlementServer.StudentPurchase.decode(obj.optJSONObject("studentPurchase")),
            )
        }
        return out
    }

    @Synchronized
    private fun save(entries: Map<String, Entry>) {
        // An empty map removes the key instead of writing "{}"; load returns empty either way.
        if (entries.isEmpty()) {
            storage.write(null)
            return
        }
        val json = JSONObject()
        for ((key, e) in entries) {
            json.put(
                key,
                JSONObject().apply {
                    put("proOwned", e.proOwned)
                    e.proSource?.let { put("proSource", it) }
                    e.trialStartedAtMillis?.let { put("trialStartedAt", it) }
                    put("fetchedAt", e.fetchedAtMillis)
                    put("serverTime", e.serverTimeMillis)
                    put("cacheTtl", e.cacheTtlSeconds)
                    put("offlineGrace", e.offlineGraceSeconds)
                    e.studentPurchase?.let { purchase ->
                        put(
                            "studentPurchase",
                            JSONObject().apply {
                                put("productId", purchase.productId)
                                // Written as an ISO-8601 instant string, not as epoch millis.
                                purchase.purchasedAtMillis?.let { put("purchasedAt", Instant.ofEpochMilli(it).toString()) }
                                purchase.store?.let { put("store", it) }
                                put("revoked", purchase.revoked)
                            },
                        )
                    }
                },
            )
        }
        storage.write(json.toString())
    }

    /** Minimal persistence seam so the merge/grace logic is unit-testable off-device. */
    interface Storage {
        fun read(): String?
        fun write(value: String?)
    }

    class MemoryStorage : Storage {
        private var value: String? = null
        override fun read(): String? = value
        override fun write(value: String?) { this.value = value }
    }

    class PrefsStorage(context: Context) : Storage {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences("billing", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString(KEY, null)
        override fun write(value: String?) {
            // apply() updates the in-memory prefs at once, so the next read sees the value, while
            // the disk write finishes in the background.
            prefs.edit().apply { if (value == null) remove(KEY) else putString(KEY, value) }.apply()
        }
    }

    companion object {
        private const val KEY = "serverEntitlements"

        @SuppressLint("StaticFieldLeak")
        @Volatile private var sharedInstance: EntitlementServerCache? = null

        /** Installs the process-wide cache backed by SharedPreferences. Idempotent. */
        fun init(context: Context) {
            // Only the first call's context is used; later calls are no-ops.
            if (sharedInstance == null) {
                sharedInstance = EntitlementServerCache(PrefsStorage(context))
            }
        }

        /**
         * Throws IllegalStateException until init has run.
         */
        val shared: EntitlementServerCache
            get() = sharedInstance
                ?: error("EntitlementServerCache.init(context) not called")
    }
}
