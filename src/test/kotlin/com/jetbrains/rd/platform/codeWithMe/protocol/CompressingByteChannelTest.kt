/*
 * Tests CompressingByteChannel over a real loopback TCP pair: one channel wraps the connecting end
 * and writes, and the other wraps the accepted end and reads. JUnit makes a new instance for each
 * test, so each test gets fresh sockets, which are closed afterwards.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

class CompressingByteChannelTest {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
  private val senderSocket = SocketChannel.open(server.localAddress)
  /**
   * accept follows the connect, so on this one thread it returns at once.
   */
  private val receiverSocket = server.accept()
  private val sender = CompressingByteChannel(senderSocket)
  private val receiver = CompressingByteChannel(receiverSocket)

  @AfterEach
  fun close() {
    senderSocket.close()
    receiverSocket.close()
    server.close()
  }

  private fun readExactly(size: Int): ByteArray {
    val buffer = ByteBuffer.allocate(size)
    // read may return fewer bytes than asked, so this loops, and a -1 before the buffer fills
    // fails the check.
    while (buffer.hasRemaining()) check(receiver.read(buffer) >= 0) { "closed early" }
    return buffer.array()
  }

  @Test
  fun `a compressible payload arrives whole, counted raw on both ends`() {
    // A 30-byte line repeated 5000 times gives 150,000 highly repetitive bytes.
    val payload = "the same line again and again\n".repeat(5000).toByteArray()
    val buffer = ByteBuffer.wrap(payload)
    while (buffer.hasRemaining()) sender.write(buffer)

    assertArrayEquals(payload, readExactly(payload.size))
    assertEquals(payload.size.toLong(), sender.rawBytesWritten)
    assertEquals(payload.size.toLong(), receiver.rawBytesRead)
  }

  @Test
  fun `a gathering write arrives in order, and close ends the stream`() {
    val parts = listOf("first ", "second ", "third").map { it.toByteArray() }
    val written = sender.write(parts.map { ByteBuffer.wrap(it) }.toTypedArray())

    // Six, seven and five bytes make 18 in total.
    assertEquals(parts.sumOf { it.size }.toLong(), written)
    assertArrayEquals("first second third".toByteArray(), readExactly(written.toInt()))

    sender.close()
    assertEquals(-1, receiver.read(ByteBuffer.allocate(16)))
  }
}
