/*
 * Wraps a byte channel so that written data is raw-deflate compressed and read data is inflated.
 * Reads pass from the underlying channel through an inflating stream and a 64 KiB scratch array
 * into the caller's buffer, and writes take the reverse path through a deflating stream. Both
 * directions count uncompressed bytes.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.GatheringByteChannel
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * [GatheringByteChannel] which compresses the data it sends and decompresses the data it receives
 * using [Deflater] and [Inflater], delegating to the given [underlying] channel.
 */
class CompressingByteChannel(
  private val underlying: ByteChannel,
  compressionLevel: Int = Deflater.BEST_SPEED,
) :
  ByteChannel,
  GatheringByteChannel {
  companion object {
    private val logger = Logger.getInstance(CompressingByteChannel::class.java)
  }

  /**
   * True selects raw deflate data with no zlib header or checksum, so the peer must use the same
   * format, as the deflater below does.
   */
  private val inflater = Inflater(true)
  private val inflateStream = InflaterInputStream(Channels.newInputStream(underlying), inflater, 64 * 1024)
  private val deflater = Deflater(compressionLevel, true)
  /**
   * The final true makes flush() do a sync flush, pushing out all pending compressed data so the
   * reader can inflate it without waiting for more input.
   */
  private val deflateStream = DeflaterOutputStream(Channels.newOutputStream(underlying), deflater, 64 * 1024, true)
  private val readBuffer = ByteArray(64 * 1024)
  private val writeBuffer = ByteArray(64 * 1024)

  var rawBytesWritten = 0L
    private set

  var rawBytesRead = 0L
    private set

  override fun close() {
    // A failed finish is only logged, so the deflater, the inflater and the underlying channel are
    // still released.
    try {
      deflateStream.finish()
    }
    catch (exception: IOException) {
      logger.debug(exception)
    }
    deflater.end()
    inflateStream.close()
    inflater.end()
    underlying.close()
  }

  override fun isOpen(): Boolean {
    return underlying.isOpen
  }

  override fun read(dst: ByteBuffer?): Int {
    try {
      if (dst == null) return 0
      // At most 64 KiB is inflated per call, so a larger dst just gets a short read.
      val requestedLength = minOf(dst.remaining(), readBuffer.size)
      val bytesRead = inflateStream.read(readBuffer, 0, requestedLength)
      if (bytesRead >= 0) {
        dst.put(readBuffer, 0, bytesRead)
        rawBytesRead += bytesRead
      }
      return bytesRead
    }
    catch (e: EOFException) {
      logger.debug(e)
      return -1
    }
  }

  override fun write(srcs: Array<out ByteBuffer>): Long {
    return write(srcs, 0, srcs.size)
  }

  override fun write(src: ByteBuffer?): Int {
    return doWrite(src, flush = true)
  }

  /**
   * Close the currently active deflate-block if [flush] is true, or otherwise
   * defer the actual writing until we have enough buffered up to fill the buffer more completely.
   */
  private fun doWrite(src: ByteBuffer?, flush: Boolean): Int {
    if (src == null) return 0
    // With 100000 bytes remaining, 65536 are written and 34464 stay in src for the caller to send
    // again.
    val requestedLength = minOf(src.remaining(), writeBuffer.size)
    src.get(writeBuffer, 0, requestedLength)
    deflateStream.write(writeBuffer, 0, requestedLength)
    rawBytesWritten += requestedLength
    if (flush) deflateStream.flush()
    return requestedLength
  }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long {
    var written = 0L
    for (index in offset until offset + length) {
      written += doWrite(srcs[index], flush = false)
      // Stopping at a partly consumed buffer keeps later buffers from being written ahead of its
      // leftover bytes.
      if (srcs[index].hasRemaining()) break
    }
    deflateStream.flush() // Flush once after writing all the buffers
    return written
  }
}
