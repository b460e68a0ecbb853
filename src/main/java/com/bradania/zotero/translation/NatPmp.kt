package com.bradania.zotero.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * NAT-PMP (RFC 6886) port mapping over a single UDP socket.
 *
 * NAT-PMP and PCP share the default port but not the wire format; a PCP answer to a NAT-PMP
 * request is identified by its version byte (0 vs 2), so it is reported instead of being misread.
 */
object NatPmp {

  private const val PORT = 5351
  private const val VERSION = 0
  private const val OP_PUBLIC_ADDRESS = 0
  private const val OP_MAP_UDP = 1

  /** Default lifetime asked for: one hour. */
  const val DEFAULT_LIFETIME_SECONDS = 3600

  sealed interface Result {
    /** The router mapped the port. */
    data class Mapped(val publicPort: Int, val lifetimeSeconds: Int) : Result
    /** A PCP answer came back instead. */
    data object SpeaksPcp : Result
    /** NAT-PMP answered and refused. [code] is the RFC 6886 result code. */
    data class Refused(val code: Int) : Result
    /** Nothing answered within the retry budget. */
    data object NoAnswer : Result
    /** A socket error or an answer that could not be used. */
    data class Failed(val reason: String) : Result
  }

  /** The 2-byte op-0 "what is my public address" request. */
  fun publicAddressRequest(): ByteArray = byteArrayOf(VERSION.toByte(), OP_PUBLIC_ADDRESS.toByte())

  /** A 12-byte op-1 UDP mapping request for [internalPort], suggesting [externalPort]. */
  fun mapRequest(
    internalPort: Int,
    externalPort: Int = internalPort,
    lifetimeSeconds: Int = DEFAULT_LIFETIME_SECONDS,
  ): ByteArray {
    // An external port of 0 is allowed and asks for no particular port. The internal port must be
    // a real port.
    require(internalPort in 1..65535 && externalPort in 0..65535)
    // 0,1 version/opcode · 2,3 reserved · 4-5 internal port · 6-7 suggested external · 8-11 lifetime
    return byteArrayOf(
      VERSION.toByte(), OP_MAP_UDP.toByte(), 0, 0,
      (internalPort ushr 8).toByte(), internalPort.toByte(),
      (externalPort ushr 8).toByte(), externalPort.toByte(),
      (lifetimeSeconds ushr 24).toByte(), (lifetimeSeconds ushr 16).toByte(),
      (lifetimeSeconds ushr 8).toByte(), lifetimeSeconds.toByte(),
    )
  }

  /**
   * Classifies a raw reply. Layout (server to client): `0,1` version/opcode (opcode echoed + 128),
   * `2,3` result code, `4-7` epoch. On a map reply: `8-9` internal port, `10-11` mapped external
   * port, `12-15` granted lifetime.
   */
  fun readMapResponse(packet: ByteArray, length: Int, internalPort: Int): Result {
    // Four bytes are needed before version, opcode and result code can be read.
    if (length < 4) return Result.Failed("short answer (${length}B)")
    val version = packet[0].toInt() and 0xFF
    val opcode = packet[1].toInt() and 0xFF
    val resultCode = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
    // The version is checked before anything else, because a PCP reply has a different layout
    // after the first bytes.
    if (version == 2) return Result.SpeaksPcp
    if (version != VERSION) return Result.Failed("NAT-PMP version $version")
    // A UDP mapping reply carries opcode 128 + 1 = 129.
    if (opcode != 128 + OP_MAP_UDP) return Result.Failed("answer to opcode ${opcode - 128}")
    if (resultCode != 0) return Result.Refused(resultCode)
    // Only a success reply needs the full 16 bytes. Refusals are reported from the first four.
    if (length < 16) return Result.Failed("mapped, but the answer is ${length}B")
    val mappedTo = ((packet[8].toInt() and 0xFF) shl 8) or (packet[9].toInt() and 0xFF)
    // A confused NAT must not hand us someone else's mapping as our own.
    if (mappedTo != internalPort) return Result.Failed("answer for port $mappedTo, asked $internalPort")
    val mappedExternal = ((packet[10].toInt() and 0xFF) shl 8) or (packet[11].toInt() and 0xFF)
    val granted = ((packet[12].toInt() and 0xFF) shl 24) or
      ((packet[13].toInt() and 0xFF) shl 16) or
      ((packet[14].toInt() and 0xFF) shl 8) or
      (packet[15].toInt() and 0xFF)
    // The router may grant a different external port and lifetime than were suggested, so the
    // reply's values are returned.
    return Result.Mapped(mappedExternal, granted)
  }

  /**
   * Asks the gateway at [gateway] to map [internalPort], waiting at most [timeoutMs] per attempt,
   * [attempts] times. Blocks; do not call it from the main thread.
   */
  fun requestMapping(
    gateway: InetAddress,
    internalPort: Int,
    lifetimeSeconds: Int = DEFAULT_LIFETIME_SECONDS,
    timeoutMs: Int = 700,
    attempts: Int = 2,
  ): Result {
    // The suggested external port defaults to the internal one.
    val request = mapRequest(internalPort, lifetimeSeconds = lifetimeSeconds)
    return runCatching {
      // Socket creation or send errors escape to the outer runCatching and become Failed. use()
      // closes the socket even on the early returns.
      DatagramSocket().use { socket ->
        socket.soTimeout = timeoutMs
        // The same request is resent on each attempt. With the defaults, the total wait is at most
        // 2 × 700 ms = 1400 ms.
        repeat(attempts) {
          socket.send(DatagramPacket(request, request.size, InetSocketAddress(gateway, PORT)))
          // 32 bytes leaves room beyond the 16-byte map reply.
          val buffer = ByteArray(32)
          val packet = DatagramPacket(buffer, buffer.size)
          val answered = runCatching { socket.receive(packet) }.isSuccess
          // The first datagram received ends the loop, whether it is a mapping, a refusal or
          // garbage. A timed-out receive fails inside runCatching and leads to the next attempt.
          if (answered) return readMapResponse(buffer, packet.length, internalPort)
        }
        return Result.NoAnswer
      }
    }.getOrElse { Result.Failed(it.message ?: it::class.simpleName ?: "failed") }
  }
}
