package com.bradania.zotero.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Sends Wake-on-LAN Magic Packets: a 6-byte 0xFF sync followed by 16 repetitions of the
 * target MAC.
 */
object WakeOnLan {
    /** Ports the packet is sent to: 9 (discard) and 7 (echo). */
    val DEFAULT_PORTS: List<Int> = listOf(9, 7)

    /** The 102-byte Magic Packet for a MAC, or null if it isn't 12 hex digits. */
    fun magicPacket(mac: String): ByteArray? {
        val bytes = parseMac(mac) ?: return null
        // 6 sync bytes plus 16 copies of the 6-byte MAC gives 6 + 96 = 102 bytes.
        val packet = ByteArray(102)
        for (i in 0 until 6) packet[i] = 0xFF.toByte()
        for (repetition in 0 until 16) {
            // Copy r fills bytes 6+6r through 11+6r, so the last copy (r = 15) ends exactly at
            // index 101.
            bytes.copyInto(packet, destinationOffset = 6 + repetition * 6)
        }
        return packet
    }

    /** Parses "AA:BB:CC:DD:EE:FF" (or "-" / "." separated) into 6 bytes, or null. */
    fun parseMac(mac: String): ByteArray? {
        // Separators are removed wherever they appear, so "AABB.CCDD.EEFF" and mixed separators
        // also parse; whitespace is trimmed only at the ends.
        val hex = mac.trim().replace(":", "").replace("-", "").replace(".", "")
        if (hex.length != 12 || !hex.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) {
            return null
        }
        val bytes = ByteArray(6)
        for (i in 0 until 6) {
            // Each pair is 0..255, and toByte keeps the bit pattern, so "FF" becomes -1.
            bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return bytes
    }

    /**
     * Broadcasts the magic packet. Returns true if at least one send succeeded; delivery isn't
     * guaranteed (UDP).
     */
    fun wake(
        mac: String,
        addresses: List<InetAddress> = broadcastAddresses(),
        ports: List<Int> = DEFAULT_PORTS,
    ): Boolean {
        val packet = magicPacket(mac) ?: return false
        // With no targets nothing can be sent, so return false before opening a socket.
        if (addresses.isEmpty()) return false
        var sent = false
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                for (target in addresses) {
                    for (port in ports) {
                        try {
                            socket.send(DatagramPacket(packet, packet.size, target, port))
                            // One success is enough to return true, and later failures never reset
                            // it.
                            sent = true
                        } catch (_: Throwable) {
                            // Continue trying other targets/ports.
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Report whatever was sent before the failure.
        }
        return sent
    }

    /** The broadcast address of each interface that is up and not a loopback. */
    fun broadcastAddresses(): List<InetAddress> {
        // Several interfaces can share a broadcast address, so a set keeps each target once.
        val addresses = mutableSetOf<InetAddress>()
        try {
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp || iface.isLoopback) continue
                for (interfaceAddress in iface.interfaceAddresses) {
                    // IPv6 addresses have no broadcast address (null), so only IPv4 targets are
                    // collected.
                    interfaceAddress.broadcast?.let { addresses.add(it) }
                }
            }
        } catch (_: Throwable) {
            // Fall through to whatever we collected.
        }
        return addresses.toList()
    }
}
