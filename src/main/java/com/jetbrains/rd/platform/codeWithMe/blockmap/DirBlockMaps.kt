/*
 * Builds a directory's block map. createDirBlockMap reads the files in path order. chunksOf cuts
 * each one, using the size limits of a fresh DirBlockMap and the GEAR rolling hash. sha256Hex
 * names each chunk by its bytes.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.security.MessageDigest

/**
 * Splits every file under [dir] into content-defined chunks: a gear rolling hash picks the cut points, so that an edit
 * moves only the chunks around it. No chunk is under minSize but a file's last, none over maxSize, and a cut
 * past minSize comes with a chance of 1 in (normalSize - minSize) a byte, so chunks are about normalSize on average.
 */
fun createDirBlockMap(dir: String): DirBlockMap {
  val blockMap = DirBlockMap()
  val root = File(dir)
  // Sorting by path fixes which file a shared chunk is credited to, and paths use '/' on every
  // system.
  val fileInfos = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
    FileInfo(file.relativeTo(root).invariantSeparatorsPath, chunksOf(file.readBytes(), blockMap))
  }.toList()
  val chunks = LinkedHashMap<Chunk, ChunkInfo>()
  for (fileInfo in fileInfos) {
    // putIfAbsent keeps only the first file for a chunk, and ChunkTest expects chunks to be equal
    // whatever their offsets.
    for (chunk in fileInfo.chunks) chunks.putIfAbsent(chunk, ChunkInfo(fileInfo.path, chunk))
  }
  return blockMap.copy(fileInfos = fileInfos, chunks = chunks.values.toList())
}

/** A stable, file-name-safe hash of this path. */
fun String.getPathHash(): String = toByteArray(Charsets.UTF_8).let { sha256Hex(it, 0, it.size) }

private fun chunksOf(bytes: ByteArray, sizes: DirBlockMap): List<Chunk> {
  val chunks = ArrayList<Chunk>()
  // With minSize 2048 and normalSize 8192 the divisor is 6144. When normalSize is not above
  // minSize it is 1, so every chunk but the last is exactly minSize long.
  val divisor = (sizes.normalSize - sizes.minSize).coerceAtLeast(1).toLong()
  var start = 0
  var hash = 0L
  for (i in bytes.indices) {
    // Shifting drops older bytes, so after 64 bytes the hash depends only on the last 64, and
    // overflow wraps.
    hash = (hash shl 1) + GEAR[bytes[i].toInt() and 0xff]
    val length = i + 1 - start
    if (length >= sizes.maxSize || (length >= sizes.minSize && java.lang.Long.remainderUnsigned(hash, divisor) == 0L)) {
      chunks.add(Chunk(sha256Hex(bytes, start, length), start, length))
      start = i + 1
      hash = 0L
    }
  }
  // An empty file gives no chunks.
  if (start < bytes.size) chunks.add(Chunk(sha256Hex(bytes, start, bytes.size - start), start, bytes.size - start))
  return chunks
}

private fun sha256Hex(bytes: ByteArray, offset: Int, length: Int): String {
  val digest = MessageDigest.getInstance("SHA-256")
  digest.update(bytes, offset, length)
  return digest.digest().joinToString("") { "%02x".format(it) }
}

/** A random value for each byte, the same in every run (splitmix64 from a fixed seed). */
private val GEAR = LongArray(256).also { gear ->
  var state = 0x2545F4914F6CDD1DL
  for (i in gear.indices) {
    state += -0x61c8864680b583ebL
    var z = state
    z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
    z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
    gear[i] = z xor (z ushr 31)
  }
}
