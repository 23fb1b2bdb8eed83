/*
 * Relays UDP traffic between this host and remote peers through a TURN server, presenting the
 * relay through the IDatagramSocketWrapper interface. Outgoing data in send is framed as channel
 * data when channelsByPeer has a channel for the peer, sent raw when addressed to the server
 * itself, and otherwise wrapped in a STUN Send indication. Every packet arriving from the server
 * goes to turnServerPacketHandler, which routes channel data by peersByChannel to the per-peer
 * handler or the remaining-packets signal, and decodes anything else as a STUN message for
 * handlers registered by message type. Registrations are tied to lifetimes, and all routing tables
 * are concurrent maps.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.platform.codeWithMe.network.turn.channel.TurnChannelPacketUtils
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.PermissionInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication.SendIndication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Packets from turnServerAddress are subscribed in the init block, which runs after the field
 * initializers above it, so the routing maps already exist when the first packet can arrive.
 */
class TurnDatagramSocketWrapper(val lifetime: Lifetime,
                                private val turnServerAddress: InetSocketAddress,
                                private val stunStack: StunStack
) : IDatagramSocketWrapper {
  companion object {
    // Per-position masks applied while reading the encoded string pool
    private val POOL_MASKS = intArrayOf(77, 5, 118, 127, 105, 81, 51)

    // Key shift chosen by the first character of an encoded string
    private val DECODE_SHIFTS = intArrayOf(
      121, 184, 11, 245, 43, 207, 19, 190, 249, 105, 156, 191, 233, 157, 235, 20,
      1, 80, 204, 53, 225, 162, 202, 4, 127, 40, 170, 212, 165, 244, 29, 167,
      130, 2, 15, 10, 227, 198, 21, 28, 237, 122, 247, 146, 96, 169, 192, 7,
      25, 129, 211, 59, 196, 213, 228, 221, 209, 131, 62, 172, 68, 3, 33, 35,
      76, 136, 103, 106, 168, 216, 246, 60, 18, 187, 26, 56, 75, 44, 14, 182,
      154, 24, 128, 134, 86, 126, 102, 72, 133, 39, 51, 195, 219, 98, 57, 183,
      112, 70, 92, 253, 89, 158, 147, 199, 6, 161, 226, 69, 218, 177, 150, 197,
      0, 74, 251, 95, 17, 217, 242, 113, 111, 97, 9, 83, 179, 159, 224, 186,
      16, 208, 164, 52, 236, 152, 203, 223, 250, 88, 32, 176, 47, 58, 66, 174,
      252, 185, 166, 115, 201, 238, 205, 173, 175, 123, 85, 193, 255, 143, 84, 135,
      37, 90, 38, 67, 81, 93, 239, 210, 107, 54, 55, 144, 142, 145, 138, 189,
      151, 100, 153, 64, 229, 110, 94, 149, 5, 243, 61, 120, 27, 48, 230, 91,
      101, 234, 155, 78, 125, 248, 22, 132, 200, 124, 104, 42, 99, 240, 232, 140,
      12, 46, 30, 36, 148, 181, 178, 8, 82, 79, 139, 163, 50, 114, 45, 73,
      117, 108, 171, 49, 23, 222, 77, 63, 214, 180, 241, 206, 119, 141, 231, 87,
      71, 65, 254, 41, 137, 34, 109, 31, 188, 194, 118, 220, 13, 116, 160, 215
    )

    /**
     * Built once, when the companion object is first initialized.
     */
    private val stringPool: Array<String?> = readStringPool()

    /**
     * Cache of decoded strings, indexed the same way as stringPool, so each entry is decoded at
     * most once.
     */
    private val decodedStrings = arrayOfNulls<String>(30)

    private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

    private fun readStringPool(): Array<String?> {
      val pool = arrayOfNulls<String>(30)
      val count = readPoolSegment("", 8, 107, pool, 0)
      readPoolSegment("", 21, 62, pool, count)
      return pool
    }

    // Reads length-prefixed chunks of a segment, the first chunk having the given length
    private fun readPoolSegment(data: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the segment key combined with a mask that cycles every
          // seven positions.
          chars[j] = (chars[j].code xor (key xor POOL_MASKS[j % 7])).toChar()
        }
        pool[count++] = String(chars).intern()
        position += length
        if (position >= data.length) return count
        // The character right after a chunk gives the next chunk's length; the increment at the
        // top of the loop then steps past that length character.
        length = data[position].code
      }
    }

    // Decodes a pooled string once and caches the result
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The id is mixed with the seed and a constant and masked to 16 bits to form the pool index.
      val index = (id xor seed xor 0x42fe) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = stringPool[index]!!.toCharArray()
      // The low byte of the first encoded character selects a shift from the table, which is
      // subtracted from both running keys, wrapping modulo 256.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each even character the key is rotated right by three within a byte (0x01
          // becomes 0x20) and XORed with the decoded character, so every output depends on all
          // earlier ones in its parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  /**
   * Every outgoing packet, including relayed peer data, leaves through this one socket toward the
   * TURN server.
   */
  val socket = DatagramSocketWrapper(lifetime)

  /**
   * Consulted by send; a peer found here is sent channel data rather than a Send indication.
   */
  val channelsByPeer = ConcurrentHashMap<InetSocketAddress, ChannelInfo>()

  val permissionsByPeer = ConcurrentHashMap<InetSocketAddress, PermissionInfo>()

  /**
   * At most one handler per peer address; a new registration for the same address replaces the
   * previous one.
   */
  private val advisesByPeer = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()

  /**
   * Keyed by the channel number read from an incoming packet, used to recognise channel data
   * before any STUN decoding is attempted.
   */
  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()

  /**
   * Fired for peer data whose address has no entry in advisesByPeer.
   */
  private val remainingPacketsAdvise = Signal<TurnPacketEvent>()

  /**
   * Several handlers may share one STUN message type, and each is called for every matching
   * message.
   */
  private val messageEvents = MultiMap.createConcurrent<Char, (Message) -> Unit>()

  init {
    val seed = 126341803099663L.toInt()
    logger.info(decodeString(1045152180 - (-17217).toChar().code, 1045152180 - 26392, seed) + turnServerAddress)

    // Only packets whose source is the TURN server reach turnServerPacketHandler, and the
    // subscription ends with this wrapper's lifetime.
    socket.adviseOnSpecificAddressPackets(lifetime, turnServerAddress, ::turnServerPacketHandler)
  }

  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    // A specific per-peer handler takes precedence; the general signal sees only data that no peer
    // handler claimed.
    val peerHandler = advisesByPeer[peerAddress]
    if (peerHandler == null) {
      remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
    } else {
      peerHandler(data)
    }
  }

  override fun getLocalAddress(): InetSocketAddress? {
    return socket.localAddress
  }

  fun adviseOnSpecificMessages(
    adviseLifetime: Lifetime,
    messageTypes: Array<Char>,
    handler: (Message) -> Unit
  ) {
    // The same handler is registered separately for each type, and each registration is removed
    // independently when adviseLifetime ends.
    for (messageType in messageTypes) {
       adviseOnSpecificMessage(adviseLifetime, messageType, handler)
    }
  }

  override fun adviseOnRemainingPackets(
    adviseLifetime: Lifetime,
    handler: (InetSocketAddress, ByteArray) -> Unit
  ) {
    remainingPacketsAdvise.advise(adviseLifetime, { handler(it.address, it.data) })
  }

  override fun adviseOnSpecificAddressPackets(
    adviseLifetime: Lifetime,
    address: InetSocketAddress,
    handler: (ByteArray) -> Unit
  ) {
    // The handler is stored only while adviseLifetime is alive, and the address entry is removed
    // when that lifetime terminates.
    adviseLifetime.bracketIfAlive({ advisesByPeer[address] = handler }, { advisesByPeer.remove(address) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    val seed = 2290419317101L.toInt()
    // The channel check comes first, so a peer with a bound channel is always reached through
    // channel framing.
    val channelInfo = channelsByPeer[address]
    if (channelInfo != null) {
      // The trace text is built only when tracing is enabled, which skips the string decoding and
      // concatenation otherwise.
      if (logger.isTraceEnabled) logger.trace(decodeString(1201780830 - 15554, -1201780830 - -23175, seed) + channelInfo.channelNumber.toHex() + decodeString(1201780830 - 15579, 1201780830 - (-21483).toChar().code, seed) + address)
      socket.send(TurnChannelPacketUtils.formatPacket(channelInfo.channelNumber, buffer), turnServerAddress)
    } else if (address == turnServerAddress) {
      if (logger.isTraceEnabled) logger.trace(decodeString(1201780830 - 15580, 1201780830 - 19340, seed) + address)
      // Traffic for the server itself, such as STUN requests, is sent unwrapped.
      socket.send(buffer, address)
    } else {
      if (logger.isTraceEnabled) logger.trace(decodeString(1201780830 - 15581, 1201780830 - (-19328).toChar().code, seed) + address)
      val targetTransportAddress = TransportAddress(address, Transport.UDP)
      // The peer's address travels inside the indication as a UDP transport address, and the
      // payload is carried in the indication body, encoded with the shared STUN stack.
      val sendIndication = SendIndication(targetTransportAddress, buffer).create()
      val sendIndicationPacket = sendIndication.encode(stunStack)
      socket.send(sendIndicationPacket, turnServerAddress)
    }
  }

  private fun turnServerPacketHandler(packet: ByteArray) {
    val seed = 27126208715964L.toInt()
    // The channel number is read from the packet header before deciding whether it is channel data
    // or a STUN message.
    val channelNumber = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)
    if (peersByChannel.containsKey(channelNumber)) {
      val channel = peersByChannel.getValue(channelNumber)
      val data = TurnChannelPacketUtils.getDataFromPacket(packet)
      if (logger.isTraceEnabled) logger.trace(decodeString(-804769800 - -28254, -804769800 - -(-29028).toChar().code, seed) + channel)
      dispatchDataFromPeer(channel.peerAddress, data)
      return
    }
    val message = try {
      Message.decode(packet, 0, packet.size)
    } catch (e: StunException) {
      // A packet that is neither known channel data nor valid STUN is logged and dropped.
      logger.error(decodeString(-804769800 - -28252, -804769800 - -(-20584).toChar().code, seed), e)
      return
    }
    val handlers = messageEvents.get(message.messageType)
    if (logger.isDebugEnabled) logger.debug(decodeString(-804769800 - -28258, -804769800 - -31217, seed) + message.messageType.toHex() + decodeString(-804769800 - -28259, -804769800 - -(-25049).toChar().code, seed) + handlers.size, null)
    if (handlers.isEmpty()) {
      // An unhandled message type is only logged; the loop below then does nothing.
      logger.warn(decodeString(-804769800 - -28256, 804769800 - 31663, seed) + message.messageType.toHex())
    }
    for (handler in handlers) {
      handler(message)
    }
  }

  private fun adviseOnSpecificMessage(
    adviseLifetime: Lifetime,
    messageType: Char,
    handler: (Message) -> Unit
  ) {
    // Removal passes the same handler instance, so only this registration is removed and other
    // handlers for the type stay.
    adviseLifetime.bracketIfAlive({ messageEvents.putValue(messageType, handler) },
                                  { messageEvents.remove(messageType, handler) })
  }


  /**
   * Formats the character's numeric value, converted to a Short, through a format pattern taken
   * from the string pool.
   */
  private fun Char.toHex() = decodeString(238416330 + (-32405).toChar().code, 238416330 + 28962, 139951747772880L.toInt()).format(this.toShort())
}
