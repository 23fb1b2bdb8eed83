/*
 * Checks that Chunk equality and hashing ignore the offset but not the hash or length, which lets
 * createDirBlockMap store the same content found at two places once.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ChunkTest {
  @Test
  fun `chunks match by hash and length whatever their offsets`() {
    val chunk = Chunk("ab12", 0, 100)
    val moved = Chunk("ab12", 4096, 100)
    assertEquals(chunk, moved)
    assertEquals(chunk.hashCode(), moved.hashCode())
    assertEquals(1, setOf(chunk, moved).size)

    assertNotEquals(chunk, Chunk("cd34", 0, 100))
    assertNotEquals(chunk, Chunk("ab12", 0, 101))
  }
}
