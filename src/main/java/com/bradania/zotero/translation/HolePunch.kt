package com.bradania.zotero.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.SecureRandom

/**
 * UDP hole punching towards a peer whose candidates are already known.
 *
 * Wire format. Every datagram is an [Envelope] sealed under the pairing key,
 * holding `PING ‖ nonce` or `PONG ‖ nonce`. Anything that does not open under
 * the key is ignored. A PING is answered with a PONG echoing its nonce;
 * receipt of either from the peer opens the tunnel.
 *
 * Pure object + a [DatagramSocket] — no Android dependencies.
 */
object HolePunch {

    /**
     * A connection candidate: a host and a UDP port. The same shape carries
     * both local interface addresses and a STUN-reflexive address.
     */
    data class Candidate(val host: String, val port: Int) {
        fun socketAddress(): InetSocketAddress? =
            runCatching { InetSocketAddress(host, port) }
                .getOrNull()?.takeUnless { it.isUnresolved }

        override fun toString(): String = "$host:$port"

        companion object {
            /** Parse `host:port`, returning null on anything malformed. */
            fun parse(text: String): Candidate? {
                // The last colon splits, so an unbracketed IPv6 host keeps its own colons:
                // "fe80::1:443" gives host "fe80::1" and port 443. A colon at 0 means an empty
                // host.
                val colon = text.lastIndexOf(':')
                if (colon <= 0) return null
                val port = text.substring(colon + 1).toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                return Candidate(text.substring(0, colon), port)
            }
        }
    }

    sealed interface Message {
        data class Ping(val nonce: ByteArray) : Message
        data class Pong(val nonce: ByteArray) : Message
    }

    sealed interface Outcome {
        /**
         * The tunnel is open: a datagram from [peer] authenticated under the
         * pairing key. [viaReflexive] means the winning peer address is not a
         * site-local, loopback or link-local one.
         */
        data class Open(val peer: Candidate, val viaReflexive: Boolean, val millis: Long) : Outcome
        data class Closed(val triedCandidates: Int, val millis: Long) : Outcome
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Gather the candidates this endpoint offers its peer: the STUN-reflexive
     * address for [socket], if any, plus every address of the interfaces that
     * are up. Loopback, link-local and the wildcard address are excluded.
     */
    fun candidates(
        socket: DatagramSocket,
        stunServers: List<InetSocketAddress> = Stun.DEFAULT_SERVERS,
    ): List<Candidate> {
        // Insertion-ordered and de-duplicated, so the reflexive address stays first and a local
        // address equal to it is not repeated.
        val found = linkedSetOf<Candidate>()

        Stun.reflexiveAddress(socket, stunServers)?.let { reflexive ->
            found.add(Candidate(reflexive.address.hostAddress ?: reflexive.hostString, reflexive.port))
        }

        // If interface enumeration throws, only the reflexive candidate, if any, is returned.
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (net in interfaces) {
                if (!net.isUp || net.isLoopback) continue
                for (addr in net.inetAddresses) {
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress) continue
                    val host = addr.hostAddress ?: continue
                    // Local candidates share this socket's port, since the punch uses the same
                    // socket.
                    found.add(Candidate(host, socket.localPort))
                }
            }
        }
        return found.toList()
    }

    fun ping(key: ByteArray, nonce: ByteArray): ByteArray =
        Envelope.seal(key, PING.toByteArray(Charsets.UTF_8) + nonce)

    fun pong(key: ByteArray, nonce: ByteArray): ByteArray =
        Envelope.seal(key, PONG.toByteArray(Charsets.UTF_8) + nonce)

    /**
     * Decode a datagram. Returns null for anything that isn't an authenticated
     * punch, so foreign datagrams are ignored rather than misread.
     */
    fun read(key: ByteArray, packet: ByteArray, length: Int): Message? {
        // Trims the reused buffer to the bytes actually received.
        val opened = Envelope.open(key, packet.copyOf(length)) ?: return null
        val pingTag = PING.toByteArray(Charsets.UTF_8)
        val pongTag = PONG.toByteArray(Charsets.UTF_8)
        // Only an exact length of tag plus NONCE_BYTES (8) matches, so a tag with a shorter or
        // longer tail is rejected.
        if (opened.size == pingTag.size + NONCE_BYTES && opened.copyOf(pingTag.size).contentEquals(pingTag)) {
            return Message.Ping(opened.copyOfRange(pingTag.size, opened.size))
        }
        if (opened.size == pongTag.size + NONCE_BYTES && opened.copyOf(pongTag.size).contentEquals(pongTag)) {
            return Message.Pong(opened.copyOfRange(pongTag.size, opened.size))
        }
        return null
    }

    /**
     * Punch through to a peer.
     *
     * Until the tunnel opens, PINGs are sent to every candidate once per
     * [intervalMs]. In between, the socket listens for the peer's PING
     * (answered with PONG) or its PONG; either opens the tunnel. After
     * opening, the loop lingers for [lingerMs] — without probing — answering
     * the peer's PINGs, so its tunnel opens too. Without an answer the loop
     * gives up after [timeoutMs].
     */
    fun punch(
        socket: DatagramSocket,
        peers: List<Candidate>,
        key: ByteArray,
        timeoutMs: Long = 8_000,
        intervalMs: Long = 250,
        lingerMs: Long = 600,
    ): Outcome {
        // Candidates that do not resolve are dropped before any probing.
        val targets = peers.mapNotNull { c -> c.socketAddress()?.let { c to it } }
        if (targets.isEmpty()) return Outcome.Failed("no usable peer candidate")
        if (key.size != 32) return Outcome.Failed("pairing key must be 32 bytes")

        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val pingBytes = ping(key, nonce)
        val started = System.currentTimeMillis()

        val originalTimeout = socket.soTimeout
        // Zero would make receive block forever, so the interval is floored at 1 ms; each receive
        // then returns at least once per interval, letting the loop re-probe and recheck its
        // budget.
        socket.soTimeout = intervalMs.toInt().coerceAtLeast(1)
        try {
            // Datagrams longer than the buffer are truncated to fit.
            val buf = ByteArray(1500)
            // Starting at zero makes the first iteration probe immediately.
            var lastProbeAt = 0L
            var opened: Outcome.Open? = null

            while (true) {
                val now = System.currentTimeMillis()
                val elapsed = now - started
                // Once open, the deadline becomes open time plus linger and timeoutMs no longer
                // applies: opened at 1200 ms with lingerMs 600, the loop ends at 1800 ms.
                val budget = if (opened == null) timeoutMs else opened.millis + lingerMs
                if (elapsed >= budget) break

                if (opened == null && now - lastProbeAt >= intervalMs) {
                    for ((_, addr) in targets) {
                        // A send failure to one candidate does not stop probes to the rest.
                        runCatching { socket.send(DatagramPacket(pingBytes, pingBytes.size, addr)) }
                    }
                    lastProbeAt = now
                }

                val packet = DatagramPacket(buf, buf.size)
                val received = runCatching { socket.receive(packet) }.isSuccess
                // A receive timeout throws and lands here, so the loop simply goes round again.
                if (!received) continue
                val from = packet.address ?: continue
                val remote = Candidate(from.hostAddress ?: continue, packet.port)

                when (val message = read(key, packet.data, packet.length)) {
                    is Message.Ping -> {
                        val echo = pong(key, (read(key, packet.data, packet.length) as Message.Ping).nonce)
                        // The PONG goes to the datagram's actual source, which may differ from
                        // every listed candidate.
                        runCatching { socket.send(DatagramPacket(echo, echo.size, packet.socketAddress)) }
                        // The first authenticated PING or PONG fixes the outcome; later ones are
                        // only answered.
                        if (opened == null) {
                            opened = Outcome.Open(remote, viaReflexive(remote, targets), System.currentTimeMillis() - started)
                        }
                    }
                    is Message.Pong -> {
                        if (opened == null) {
                            opened = Outcome.Open(remote, viaReflexive(remote, targets), System.currentTimeMillis() - started)
                        }
                    }
                    null -> Unit // not our datagram
                }
            }
            // Closed counts only the candidates that resolved.
            return opened ?: Outcome.Closed(targets.size, System.currentTimeMillis() - started)
        } finally {
            socket.soTimeout = originalTimeout
        }
    }

    /** True when the working pair involves a public (reflexive) address. */
    private fun viaReflexive(remote: Candidate, targets: List<Pair<Candidate, InetSocketAddress>>): Boolean {
        // Matching is by host only; the port is ignored.
        val matched = targets.firstOrNull { it.first.host == remote.host }?.first
        val host = matched?.host ?: remote.host
        // A host that cannot be resolved is treated as reflexive.
        val addr = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return true
        val site = addr.isSiteLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress
        return !site
    }

    private val random = SecureRandom()
    private const val PING = "bradania-punch-ping"
    private const val PONG = "bradania-punch-pong"
    private const val NONCE_BYTES = 8
}
