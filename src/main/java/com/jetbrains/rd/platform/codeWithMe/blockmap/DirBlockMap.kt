/*
 * Holds a serializable description of a directory as lists of file infos and chunk infos plus
 * chunking sizes, and recovers its default algorithm name at run time from a masked string table.
 * unpackStrings runs once, when the top-level values initialize, splitting length-prefixed entries
 * and unmasking each one. decodeString then picks an entry by slot, unmasks it with two running
 * byte keys, and caches the result.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys take these values when deserializing; the size
 * defaults keep minSize below normalSize and normalSize below maxSize.
 */
@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks : List<ChunkInfo> = emptyList(),
  val algorithm: String = decodeString(-102889950 - -14754, 102889950 - 8990, 88192755590812L.toInt()),
  val minSize: Int = 512,
  val maxSize: Int = 16384,
  val normalSize: Int = 2048
)

// Masked string table: two segments of length-prefixed entries, each segment masked with its own key
private val packedStrings: Array<String?> = unpackStrings()
/**
 * Filled lazily by decodeString, one slot per table entry, so each entry is decoded at most once.
 */
private val stringCache = arrayOfNulls<String>(17)

private val substitution = intArrayOf(
  234, 14, 138, 167, 4, 217, 208, 109, 1, 106,
  187, 77, 58, 215, 105, 18, 134, 110, 150, 233,
  30, 170, 74, 236, 21, 195, 193, 55, 175, 59,
  204, 210, 246, 188, 102, 25, 218, 24, 103, 63,
  253, 216, 140, 158, 196, 79, 6, 71, 62, 78,
  151, 50, 53, 149, 202, 20, 96, 242, 209, 51,
  121, 5, 159, 191, 197, 146, 142, 148, 119, 201,
  184, 15, 43, 12, 241, 23, 13, 161, 164, 182,
  80, 64, 47, 54, 60, 67, 171, 94, 239, 49,
  133, 8, 169, 144, 205, 45, 97, 249, 38, 131,
  126, 213, 152, 82, 95, 153, 137, 22, 160, 214,
  35, 115, 252, 86, 68, 69, 200, 36, 0, 9,
  46, 130, 157, 92, 238, 229, 165, 113, 250, 61,
  28, 87, 108, 99, 19, 42, 228, 116, 166, 33,
  40, 231, 112, 72, 207, 37, 194, 232, 139, 17,
  41, 223, 32, 120, 135, 254, 127, 172, 129, 222,
  70, 147, 174, 117, 39, 101, 31, 206, 245, 251,
  10, 240, 199, 186, 162, 237, 211, 7, 168, 132,
  84, 190, 125, 180, 57, 34, 27, 219, 56, 173,
  111, 76, 93, 52, 122, 156, 198, 181, 26, 155,
  124, 226, 154, 220, 248, 88, 179, 75, 85, 81,
  89, 247, 123, 73, 225, 136, 66, 16, 145, 100,
  3, 177, 185, 230, 98, 114, 183, 178, 104, 90,
  176, 203, 192, 65, 107, 141, 44, 11, 118, 83,
  224, 244, 29, 221, 189, 128, 243, 91, 235, 143,
  48, 163, 227, 212, 255, 2
)

/**
 * Entries from both segments go into one table in order, because count keeps running across
 * segments.
 */
private fun unpackStrings(): Array<String?> {
  val table = arrayOfNulls<String>(17)
  val mask = intArrayOf(82, 44, 115, 49, 114, 79, 24)
  var count = 0
  for ((packed, firstLength, key) in listOf(Triple("", 9, 100), Triple("", 10, 63))) {
    var length = firstLength
    var offset = 0
    while (true) {
      val chars = packed.substring(offset, offset + length).toCharArray()
      var j = 0
      do {
        // The per-character key combines the segment key with mask, which repeats every 7
        // characters.
        chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
        j++
      } while (j < chars.size)
      table[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) break
      // the next entry's length is stored in front of it
      length = packed[offset].code
      offset++
    }
  }
  return table
}

private fun decodeString(index: Int, seed: Int, salt: Int): String {
  // Only the low 16 bits are used, and the result must fall in 0..16 to index the table.
  val slot = (index xor salt xor 0x595b) and 0xffff
  stringCache[slot]?.let { return it }
  val chars = packedStrings[slot]!!.toCharArray()
  // The shift is read from the first character before that character is decoded.
  val shift = substitution[chars[0].code and 0xff]
  val mixed = seed xor salt
  // Wrapping keeps both keys in 0..255; for example, a low byte of 10 with shift 20 gives -10,
  // then 246.
  var even = (mixed and 0xff) - shift
  if (even < 0) even += 256
  var odd = ((mixed and 0xffff) ushr 8) - shift
  if (odd < 0) odd += 256
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      // Each key is rotated right by 3 bits within a byte and mixed with the character just
      // decoded, so characters must be decoded in order.
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
    } else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  stringCache[slot] = decoded
  return decoded
}
