package com.bradania.zotero.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.security.SecureRandom

/**
 * A minimal RFC 5389 STUN client for learning this device's public, server-reflexive
 * `ip:port`.
 *
 * It sends one Binding Request out and reads one Binding Success Response in.
 *
 * It fails closed: any malformed, mismatched, or absent response yields null.
 */
object Stun {
    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_RESPONSE = 0x0101
    /**
     * Also the XOR key for mapped addresses; its high 16 bits, 0x2112, mask the port.
     */
    private const val MAGIC_COOKIE = 0x2112A442
    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    private const val FAMILY_IPV4 = 0x01
    private const val FAMILY_IPV6 = 0x02
    private const val HEADER_BYTES = 20
    private const val TRANSACTION_BYTES = 12

    /** Public STUN servers tried in order. */
    val DEFAULT_SERVERS: List<InetSocketAddress> = listOf(
        InetSocketAddress("stun.l.google.com", 19302),
        InetSocketAddress("stun.cloudflare.com", 3478),
    )

    /**
     * Random ids let a response match only the request that produced it.
     */
    private val random = SecureRandom()

    /** A fresh 96-bit transaction id. */
    fun newTransactionId(): ByteArray =
        ByteArray(TRANSACTION_BYTES).also(random::nextBytes)

    /** Build a Binding Request: type, zero-length body, magic cookie, transaction id. */
    fun bindingRequest(transactionId: ByteArray): ByteArray {
        require(transactionId.size == TRANSACTION_BYTES) { "transaction id must be 12 bytes" }
        val out = ByteArray(HEADER_BYTES)
        writeShort(out, 0, BINDING_REQUEST)
        // Message length 0: a Binding Request carries no attributes.
        writeShort(out, 2, 0)
        writeInt(out, 4, MAGIC_COOKIE)
        // Bytes 8 to 19 of the 20-byte header.
        transactionId.copyInto(out, destinationOffset = 8)
        return out
    }

    /**
     * Parse a Binding Success Response and return the mapped `ip:port`, or null.
     *
     * The response must carry [transactionId] and the magic cookie. An
     * XOR-MAPPED-ADDRESS (0x0020) is preferred; a plain MAPPED-ADDRESS (0x0001)
     * is used only when no valid XOR form arrives.
     */
    fun mappedAddress(
        packet: ByteArray,
        length: Int,
        transactionId: ByteArray,
    ): InetSocketAddress? {
        if (length < HEADER_BYTES) return null
        if (readShort(packet, 0) != BINDING_RESPONSE) return null
        if (readInt(packet, 4) != MAGIC_COOKIE) return null
        for (i in 0 until TRANSACTION_BYTES) {
            if (packet[8 + i] != transactionId[i]) return null
        }
        // Clamps the declared length to the bytes actually received, so a header claiming more
        // cannot read past the data.
        val attributesEnd = minOf(length, HEADER_BYTES + readShort(packet, 2))
        var offset = HEADER_BYTES
        var plainMapped: InetSocketAddress? = null
        while (offset + 4 <= attributesEnd) {
            val type = readShort(packet, offset)
            val size = readShort(packet, offset + 2)
            val valueOffset = offset + 4
            // A truncated attribute ends parsing; any fallback found so far is still returned.
            if (valueOffset + size > attributesEnd) break
            when (type) {
                // A fallback; remember the first but let any XOR form win.
                ATTR_MAPPED_ADDRESS -> if (plainMapped == null) {
                    plainMapped = readAddress(packet, valueOffset, size, transactionId, xor = false)
                }
                ATTR_XOR_MAPPED_ADDRESS ->
                    readAddress(packet, valueOffset, size, transactionId, xor = true)?.let { return it }
            }
            // Attribute values are padded to a 4-byte boundary.
            offset = valueOffset + size + (4 - size % 4) % 4
        }
        return plainMapped
    }

    private fun readAddress(
        packet: ByteArray,
        at: Int,
        size: Int,
        transactionId: ByteArray,
        xor: Boolean,
    ): InetSocketAddress? {
        // [1 reserved][1 family][2 port][4|16 address]
        if (size < 8) return null
        val family = packet[at + 1].toInt() and 0xFF
        val addressBytes = when (family) {
            FAMILY_IPV4 -> 4
            FAMILY_IPV6 -> 16
            else -> return null
        }
        // Size 8 fits IPv4 only; IPv6 needs at least 20.
        if (size < 4 + addressBytes) return null

        var port = readShort(packet, at + 2)
        val raw = packet.copyOfRange(at + 4, at + 4 + addressBytes)
        if (xor) {
            // Port field 0xF018 xor 0x2112 gives 0xD10A, port 53514.
            port = port xor (MAGIC_COOKIE ushr 16)
            val mask = ByteArray(addressBytes)
            writeInt(mask, 0, MAGIC_COOKIE)
            // IPv4 masks with the cookie alone; IPv6 masks with the cookie followed by the 12-byte
            // transaction id.
            if (addressBytes == 16) transactionId.copyInto(mask, destinationOffset = 4)
            for (i in raw.indices) raw[i] = (raw[i].toInt() xor mask[i].toInt()).toByte()
        }
        return try {
            InetSocketAddress(InetAddress.getByAddress(raw), port)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Send a Binding Request through [socket] to each server, trying the next server
     * on any failure, and return the first valid reflexive `ip:port`, or null. The
     * socket's previous timeout is restored before returning.
     *
     * Each server is tried [attempts] times with a fresh transaction id.
     */
    @Throws(SocketException::class)
    fun reflexiveAddress(
        socket: DatagramSocket,
        servers: List<InetSocketAddress> = DEFAULT_SERVERS,
        timeoutMs: Int = 800,
        attempts: Int = 2,
    ): InetSocketAddress? {
        val previousTimeout = socket.soTimeout
        socket.soTimeout = timeoutMs
        try {
            for (server in servers) {
                val target = runCatching {
                    // Rebuilding an unresolved address retries the DNS lookup; a lookup that still
                    // fails skips the server.
                    if (server.isUnresolved) InetSocketAddress(server.hostString, server.port)
                    else server
                }.getOrNull() ?: continue
                if (target.isUnresolved) continue

                repeat(attempts) {
                    val txn = newTransactionId()
                    val request = bindingRequest(txn)
                    val mapped = runCatching {
                        socket.send(DatagramPacket(request, request.size, target))
                        // A response longer than 576 bytes is truncated; parsing uses only the
                        // received length.
                        val buffer = ByteArray(576)
                        val response = DatagramPacket(buffer, 576)
                        socket.receive(response)
                        mappedAddress(buffer, response.length, txn)
                    }.getOrNull()
                    // The first valid address ends all servers; timeouts, send errors and
                    // mismatched responses fall through to the next attempt.
                    if (mapped != null) return mapped
                }
            }
            return null
        } finally {
            // Restored on every exit, including early returns and thrown socket errors.
            socket.soTimeout = previousTimeout
        }
    }

    private fun writeShort(out: ByteArray, at: Int, value: Int) {
        out[at] = (value ushr 8).toByte()
        out[at + 1] = value.toByte()
    }

    private fun writeInt(out: ByteArray, at: Int, value: Int) {
        out[at] = (value ushr 24).toByte()
        out[at + 1] = (value ushr 16).toByte()
        out[at + 2] = (value ushr 8).toByte()
        out[at + 3] = value.toByte()
    }

    /**
     * Unsigned 16-bit value, 0 to 65535.
     */
    private fun readShort(packet: ByteArray, at: Int): Int =
        ((packet[at].toInt() and 0xFF) shl 8) or (packet[at + 1].toInt() and 0xFF)

    private fun readInt(packet: ByteArray, at: Int): Int =
        ((packet[at].toInt() and 0xFF) shl 24) or
            ((packet[at + 1].toInt() and 0xFF) shl 16) or
            ((packet[at + 2].toInt() and 0xFF) shl 8) or
            (packet[at + 3].toInt() and 0xFF)
}
