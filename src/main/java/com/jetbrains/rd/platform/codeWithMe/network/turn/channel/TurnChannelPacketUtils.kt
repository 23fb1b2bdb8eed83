/*
 * Builds and reads TURN ChannelData packets with ice4j. The channel number is read straight from
 * the first two bytes, so bytes 0x40 0x01 give 0x4001, and a packet needs at least two bytes.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.channel

import org.ice4j.message.ChannelData

/** TURN ChannelData framing: a 2-byte channel number, a 2-byte data length, then the data. */
object TurnChannelPacketUtils {
  fun formatPacket(channelNumber: Char, data: ByteArray): ByteArray = ChannelData().apply {
    setChannelNumber(channelNumber)
    setData(data)
  }.encode()

  /** The first two bytes as a channel number; a STUN message gives one below the channel range (0x4000). */
  fun getChannelNumberFromPacket(packet: ByteArray): Char =
    (((packet[0].toInt() and 0xff) shl 8) or (packet[1].toInt() and 0xff)).toChar()

  fun getDataFromPacket(packet: ByteArray): ByteArray = ChannelData.decode(packet, 0.toChar()).data
}
