// Example: plays the caller of the pieces that run without the host IDE. It sends a SessionInfo built from the
// command-line arguments (user name, display name, email; joined now) through two CompressingByteChannel ends of a
// loopback TCP connection, reads the fields back in the written order and prints them with the raw byte counts.
package example

import com.jetbrains.rd.platform.codeWithMe.info.SessionInfo
import com.jetbrains.rd.platform.codeWithMe.protocol.CompressingByteChannel
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Date
import kotlin.system.exitProcess

/**
 * The date written below is the current time, sent as whole seconds, so the printed value loses
 * its milliseconds.
 */
fun main(args: Array<String>) {
  if (args.size != 3) {
    System.err.println("usage: <user name> <display name> <email>")
    exitProcess(2)
  }
  val info = SessionInfo(args[0], args[1], args[2], Date(), colorIndex = 0, isHost = true, accessLevel = 1)

  // Port 0 lets the system pick a free port, and use closes the listening socket when the block
  // ends.
  ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).use { server ->
    val sender = CompressingByteChannel(SocketChannel.open(server.localAddress))
    // accept runs after the client has connected, so on this one thread it returns at once rather
    // than waiting.
    val receiver = CompressingByteChannel(server.accept())

    val bytes = ByteArrayOutputStream().also { info.writeTo(DataOutputStream(it)) }.toByteArray()
    val buffer = ByteBuffer.wrap(bytes)
    // A channel write may take only part of the buffer, so this loops until every byte is handed
    // over.
    while (buffer.hasRemaining()) sender.write(buffer)

    // Fields must be read in the order writeTo writes them, and each read blocks until its bytes
    // have arrived.
    val input = DataInputStream(Channels.newInputStream(receiver))
    println("accessLevel: ${input.readInt()}")
    println("userName: ${input.readUTF()}")
    println("displayName: ${input.readUTF()}")
    println("email: ${input.readUTF()}")
    println("joinedAt (seconds since the epoch): ${input.readInt()}")
    println("colorIndex: ${input.readInt()}")
    println("isHost: ${input.readBoolean()}")
    println("rawBytesWritten: ${sender.rawBytesWritten}, rawBytesRead: ${receiver.rawBytesRead}")
    sender.close()
    receiver.close()
  }
}
