/*
 * Pairs this device with a translation host found over NSD or given by a pairing offer, then sends
 * sealed service requests to it over HTTP. Pairing makes a fresh random key and seals it for the
 * host, either under a key derived from a code and salt or under the offer's key. The host's reply
 * opening under that new key is the proof, and the key and service name then go to shared
 * preferences. Later calls read that key, resolve the host's base URL through a one-minute cache,
 * seal the request and open the reply. init must run before instance is used, and it also
 * registers the client as the offload provider.
 */
package com.bradania.zotero.translation

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client for a paired translation host, found by NSD and reached over HTTP with a sealed envelope. */
class TranslationHostClient private constructor(context: Context) : TranslationOffloadProvider {

    companion object {
        const val SERVICE_TYPE = "_bradania-translate._tcp"
        const val TAG = "BradaniaTranslate"

        @Volatile private var shared: TranslationHostClient? = null

        /**
         * Only the first call builds a client; later calls return the stored one and ignore their
         * context. The new client is installed as the offload provider, and isPaired reads the
         * live paired flow rather than a snapshot.
         */
        fun init(context: Context): TranslationHostClient = shared ?: TranslationHostClient(context).also {
            shared = it
            TranslationOffload.provider = it
            TranslationOffload.isPaired = { it.paired.value != null }
            Log.i(TAG, "host client ready; paired=${it.paired.value != null}")
        }

        /**
         * Throws IllegalStateException until init has run.
         */
        val instance: TranslationHostClient
            get() = shared ?: error("init first")

        /** Returns the paired key only if the client already exists; never creates it. */
        internal fun pairedKeyIfAny(): ByteArray? = shared?.pairedKey()
    }

    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Declared before _paired because loadPaired reads it while the object is being constructed;
     * moving it below would make that initialisation fail.
     */
    private val prefs = appContext.getSharedPreferences("translation_host", Context.MODE_PRIVATE)

    /**
     * Long call and read timeouts leave room for slow translations; offersService derives a
     * short-timeout copy from this client for capability checks.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    data class DiscoveredHost(val serviceName: String)

    /** The pairing that is persisted across restarts. */
    data class PairedHost(val serviceName: String, val deviceID: String, val macs: List<String> = emptyList())

    private val _discovered = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val discovered: StateFlow<List<DiscoveredHost>> = _discovered
    /**
     * Seeded from preferences so a pairing survives restarts; null means not paired.
     */
    private val _paired = MutableStateFlow(loadPaired())
    val paired: StateFlow<PairedHost?> = _paired

    // Circuit breaker: after the host is reported unreachable, offload is skipped for a minute.
    @Volatile private var unreachableUntil: Long = 0

    /**
     * Usable only while paired and after any breaker window has passed. For example,
     * noteUnreachable at time t gives false until t plus 60,000 ms.
     */
    override fun isUsable(): Boolean =
        _paired.value != null && System.currentTimeMillis() >= unreachableUntil

    /**
     * Both pair methods reset this to zero, so offload is usable again as soon as pairing
     * succeeds.
     */
    override fun noteUnreachable() { unreachableUntil = System.currentTimeMillis() + 60_000 }

    // MARK: discovery

    private var discoveryListener: NsdManager.DiscoveryListener? = null

    fun startBrowsing() {
        // Prevents registering a second listener; the field is cleared when starting fails, so a
        // later call can try again.
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            // distinct works on data class equality, so a name reported twice is kept once, and
            // sorting keeps the order stable: finding B, A, then B again yields [A, B].
            override fun onServiceFound(info: NsdServiceInfo) {
                // Only the name is recorded; nothing is resolved here.
                _discovered.value = (_discovered.value + DiscoveredHost(info.serviceName))
                    .distinct().sortedBy { it.serviceName }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Removes every entry with the lost name; a name that was never listed leaves the
                // list unchanged.
                _discovered.value = _discovered.value.filterNot { it.serviceName == info.serviceName }
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { discoveryListener = null }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = listener
        // If discoverServices throws, the listener is dropped so the next startBrowsing tries
        // again.
        runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { discoveryListener = null }
    }

    fun stopBrowsing() {
        discoveryListener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discoveryListener = null
        // Stale hosts are not kept once browsing stops.
        _discovered.value = emptyList()
    }

    // (service name, base URL, time resolved)
    @Volatile private var cachedBase: Triple<String, String, Long>? = null
    // Advertised services are cached per host for a minute: (service name, "name.vN" set, time fetched).
    @Volatile private var servicesCache: Triple<String, Set<String>, Long>? = null

    /** Blocking: returns a cached base if it is under a minute old, otherwise resolves over NSD
     *  within the timeout. */
    private fun resolveBlocking(serviceName: String, timeoutMs: Long = 4000): String? {
        // A cache hit needs the same service name and an age under 60,000 ms: a base resolved 50 s
        // ago is returned as is, one resolved 61 s ago is resolved again.
        cachedBase?.let { (service, url, at) ->
            if (service == serviceName && System.currentTimeMillis() - at < 60_000) return url
        }
        val latch = CountDownLatch(1)
        var result: String? = null
        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = SERVICE_TYPE
        }
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, error: Int) { latch.countDown() }
            override fun onServiceResolved(info: NsdServiceInfo) {
                val addr = info.host?.hostAddress
                // A resolution without a host address leaves result null, which callers report as
                // host not found.
                if (addr != null) result = TranslationHostProtocol.baseUrl(addr, info.port)
                latch.countDown()
            }
        })
        // If neither callback sets result before the timeout, null is returned and nothing is
        // cached, so only successful resolutions are reused.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        result?.let { cachedBase = Triple(serviceName, it, System.currentTimeMillis()) }
        return result
    }

    // MARK: pairing

    // Thrown when the host answered but refused, or could not prove it holds the code.
    class CodeRejected : Exception()
    class WindowClosed : Exception()

    fun pair(host: DiscoveredHost, code: String) {
        val base = resolveBlocking(host.serviceName) ?: throw Exception("host not found")
        /**
         * A capabilities reply without a pairing object means the host is not accepting pairings.
         */
        val pairingJson = JSONObject(get("$base/capabilities")).optJSONObject("pairing")
            ?: throw WindowClosed()
        val salt = Base64.decode(pairingJson.getString("salt"), Base64.DEFAULT)

        val key = Envelope.newKey()
        val deviceID = TranslationHostProtocol.deviceId(appContext)
        val inner = JSONObject()
            .put("id", deviceID)
            .put("name", Build.MODEL)
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP))

        /**
         * The fresh key travels sealed under a key derived from the code and the host's salt, so
         * only a host holding the same code can read it.
         */
        val sealed = Envelope.seal(
            Envelope.keyFromPairingCode(code, salt),
            inner.toString().toByteArray(Charsets.UTF_8),
        )
        val (status, resp) = post("$base/pair", JSONObject().put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP)))
        /**
         * Any non-200 status is taken as a refusal of the code.
         */
        if (status != 200) throw CodeRejected()

        // A host that cannot prove the code does not learn the key. Opening its reply is the proof.
        val opened = Envelope.open(key, Base64.decode(resp.getString("sealed"), Base64.DEFAULT))
            ?: throw CodeRejected()
        /**
         * The opened reply must name this device's ID; a reply naming any other ID is rejected as
         * well.
         */
        if (JSONObject(opened.toString(Charsets.UTF_8)).optString("paired") != deviceID) throw CodeRejected()

        /**
         * Only the service name and key are written here, and macs are removed.
         */
        prefs.edit()
            .putString("serviceName", host.serviceName)
            .remove("macs")
            .putString("key", Base64.encodeToString(key, Base64.NO_WRAP))
            .apply()
        _paired.value = PairedHost(host.serviceName, deviceID)
        unreachableUntil = 0
    }

    fun pair(offer: PairingOffer) {
        val key = Envelope.newKey()
        val deviceID = TranslationHostProtocol.deviceId(appContext)
        val inner = JSONObject()
            .put("id", deviceID)
            .put("name", Build.MODEL)
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP))
        // Here the offer supplies the sealing key directly, with no salt or code involved.
        val sealed = Envelope.seal(offer.key, inner.toString().toByteArray(Charsets.UTF_8))
        val body = JSONObject().put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP))

        // The offer's addresses are tried first, the NSD-resolved name last; unreachable ones are skipped.
        for (base in basesFor(offer)) {
            // A transport exception moves on to the next base, but a host that answers with a
            // non-200 status ends the attempt with WindowClosed instead of trying further
            // addresses.
            val (status, resp) = try {
                post("$base/pair", body)
            } catch (_: Exception) {
                continue
            }
            if (status != 200) throw WindowClosed()
            val opened = Envelope.open(key, Base64.decode(resp.getString("sealed"), Base64.DEFAULT))
                ?: throw CodeRejected()
            if (JSONObject(opened.toString(Charsets.UTF_8)).optString("paired") != deviceID) throw CodeRejected()

            prefs.edit()
                .putString("serviceName", offer.serviceName)
                .putString("key", Base64.encodeToString(key, Base64.NO_WRAP))
                .putString("macs", offer.macs.joinToString(","))
                .apply()
            _paired.value = PairedHost(offer.serviceName, deviceID, offer.macs)
            // The base that answered is cached, so the first call after pairing skips NSD
            // resolution.
            cachedBase = Triple(offer.serviceName, base, System.currentTimeMillis())
            unreachableUntil = 0
            return
        }
        // Reached only when every base threw, including when the list is empty.
        throw Exception("host not found")
    }

    private fun basesFor(offer: PairingOffer): List<String> {
        // The whole list is built before the first post, so the NSD lookup below can block for up
        // to its 4 s timeout even when an offer address would have worked.
        val bases = offer.addresses.map { TranslationHostProtocol.baseUrl(it, offer.port) }.toMutableList()
        // The NSD result is appended only if it is not already one of the offer's URLs, so no URL
        // is posted to twice.
        resolveBlocking(offer.serviceName)?.let { if (it !in bases) bases += it }
        return bases
    }

    /**
     * Malformed stored Base64 yields null instead of throwing.
     */
    internal fun pairedKey(): ByteArray? =
        prefs.getString("key", null)?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }

    fun forget() {
        // The cached base is cleared along with the stored pairing.
        prefs.edit().remove("serviceName").remove("key").remove("macs").apply()
        _paired.value = null
        cachedBase = null
    }

    // MARK: translation

    override fun translate(text: String, targetLanguage: String, glossary: String?): String {
        val req = JSONObject()
            .put("sourceText", text)
            .put("targetLanguage", targetLanguage)
            .put("pipeline", 6)
        // The glossary field is left out entirely when null rather than sent as null.
        if (glossary != null) req.put("glossary", glossary)
        return call(req)
    }

    override fun makeGlossary(overview: String, targetLanguage: String): String {
        // Uses the same pipeline value as translate, but the op field asks the host for a glossary
        // built from the overview text.
        val req = JSONObject()
            .put("op", "glossary")
            .put("sourceText", overview)
            .put("targetLanguage", targetLanguage)
            .put("pipeline", 6)
        return call(req)
    }

    /**
     * translate and makeGlossary both go through version 1 of the translate service; a reply
     * without a text field throws JSONException.
     */
    private fun call(request: JSONObject): String = callService("translate", 1, request).getString("text")

    internal fun callService(service: String, version: Int, request: JSONObject): JSONObject {
        val paired = _paired.value ?: throw Exception("not paired")
        val key = prefs.getString("key", null)
            ?.let { Base64.decode(it, Base64.DEFAULT) } ?: throw Exception("no key")
        // Pairing, key and base are checked in that order, and each missing one throws its own
        // message before the request is sent.
        val base = resolveBlocking(paired.serviceName) ?: throw Exception("host not found")

        val inner = JSONObject().put("service", service).put("version", version).put("request", request)
        val sealed = Envelope.seal(key, inner.toString().toByteArray(Charsets.UTF_8))
        // Only the device ID is sent in the clear; the request itself is sealed.
        val body = JSONObject().put("device", paired.deviceID).put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP))
        // The HTTP status is ignored. The outer error field is checked first because a refusal can
        // arrive unsealed, and then the opened payload is checked for its own error.
        val (_, resp) = post("$base/call", body)

        resp.optString("error").takeIf { it.isNotEmpty() }?.let { throw TranslationOffloadProvider.ServerRefusal(it) }
        val plaintext = Envelope.open(key, Base64.decode(resp.getString("sealed"), Base64.DEFAULT))
            ?: throw Exception("envelope did not open")
        val out = JSONObject(plaintext.toString(Charsets.UTF_8))
        out.optString("error").takeIf { it.isNotEmpty() }?.let { throw TranslationOffloadProvider.ServerRefusal(it) }
        return out
    }

    /** A service is usable when the host advertises it and is reachable; any failure counts as no. */
    internal fun offersService(service: String, version: Int): Boolean {
        val paired = _paired.value ?: return false
        val wanted = "$service.v$version"
        // Inside this lambda, service is the cached host name and shadows the parameter; the
        // lookup uses wanted, computed above. A fresh cache answers without any network call.
        servicesCache?.let { (service, names, at) ->
            if (service == paired.serviceName && System.currentTimeMillis() - at < 60_000) return wanted in names
        }
        // Resolution and HTTP failures return false without caching anything, so the next check
        // tries again.
        val json = try {
            val base = resolveBlocking(paired.serviceName) ?: return false
            // newBuilder keeps the main client's settings but caps this check at 10 s.
            val quick = http.newBuilder().callTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
            quick.newCall(Request.Builder().url("$base/capabilities").build()).execute()
                .use { it.body!!.string() }
        } catch (_: Exception) { return false }
        return try {
            val services = JSONObject(json).optJSONArray("services")
            // Each entry becomes name.vN with the version defaulting to 1, so an entry named
            // translate with no version gives translate.v1, the form call needs. A missing
            // services array gives an empty set, and that empty set is cached.
            val names = (0 until (services?.length() ?: 0)).map { i ->
                val o = services!!.getJSONObject(i)
                "${o.optString("name")}.v${o.optInt("version", 1)}"
            }.toSet()
            servicesCache = Triple(paired.serviceName, names, System.currentTimeMillis())
            wanted in names
        } catch (_: Exception) { false }
    }

    /**
     * Returns the body text whatever the status code.
     */
    private fun get(url: String): String =
        http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    private fun post(url: String, body: JSONObject): Pair<Int, JSONObject> {
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A non-JSON body throws JSONException whatever the status, so error pages surface as
        // exceptions rather than as status codes.
        return http.newCall(req).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    /**
     * Returns null unless a service name, a deviceID entry and a key are all stored.
     */
    private fun loadPaired(): PairedHost? {
        val name = prefs.getString("serviceName", null) ?: return null
        val id = prefs.getString("deviceID", null) ?: return null
        if (prefs.getString("key", null) == null) return null
        // Pairings made by code store no MACs; they load with an empty list.
        val macs = prefs.getString("macs", null)?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        return PairedHost(name, id, macs)
    }
}
