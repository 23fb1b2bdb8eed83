/*
 * Receives UDP datagrams on one daemon thread and hands each to the handler advised for its exact
 * sender address; otherwise it fires remainingPackets for every remaining-packets handler. The
 * lifetime given to the constructor starts that thread, and when it ends it closes the socket,
 * which ends the thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** An [IDatagramSocketWrapper] over a UDP socket on an ephemeral port, closed when [lifetime] ends. */
class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  private val socket = DatagramSocket()
  /**
   * One handler per address; a second advice for the same address replaces the first.
   */
  private val advisesByAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPackets = Signal<TurnPacketEvent>()

  init {
    lifetime.bracketIfAlive({ thread(isDaemon = true, name = "DatagramSocketWrapper receiver") { receive() } }, { socket.close() })
  }

  override fun getLocalAddress(): InetSocketAddress? = socket.localSocketAddress as? InetSocketAddress

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPackets.advise(lifetime) { handler(it.address, it.data) }
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    lifetime.bracketIfAlive({ advisesByAddress[address] = handler }, { advisesByAddress.remove(address) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(buffer, buffer.size, address))
  }

  private fun receive() {
    // Sized for the largest UDP payload and reused, so the received bytes are copied out before
    // the next receive.
    val buffer = ByteArray(65535)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: IOException) {
        return // closed
      }
      val address = packet.socketAddress as InetSocketAddress
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val handler = advisesByAddress[address]
      // Handlers run on the receiving thread, so a slow one delays every later packet.
      if (handler == null) remainingPackets.fire(TurnPacketEvent(address, data)) else handler(data)
    }
  }
}
