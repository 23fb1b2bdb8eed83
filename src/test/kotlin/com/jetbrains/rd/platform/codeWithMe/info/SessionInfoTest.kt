/*
 * Checks SessionInfo.writeTo's byte layout by reading the fields back in order with
 * DataInputStream, and how a missing join time is written.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Date

class SessionInfoTest {
  /**
   * Writes to memory and returns a stream over exactly those bytes.
   */
  private fun written(info: SessionInfo): DataInputStream {
    val bytes = ByteArrayOutputStream().also { info.writeTo(DataOutputStream(it)) }.toByteArray()
    return DataInputStream(ByteArrayInputStream(bytes))
  }

  @Test
  fun `writeTo writes accessLevel first, then the fields in order`() {
    val input = written(SessionInfo("bob", "Bob B", "bob@example.org", Date(1_700_000_000_123L), 5, false, 2))
    assertEquals(2, input.readInt())
    assertEquals("bob", input.readUTF())
    assertEquals("Bob B", input.readUTF())
    assertEquals("bob@example.org", input.readUTF())
    // A date of 1_700_000_000_123 ms comes back as 1_700_000_000: whole seconds, with the
    // milliseconds dropped.
    assertEquals(1_700_000_000, input.readInt())
    assertEquals(5, input.readInt())
    assertEquals(false, input.readBoolean())
    // -1 proves nothing follows the host flag.
    assertEquals(-1, input.read())
  }

  @Test
  fun `writeTo writes no join time as its own value`() {
    val input = written(SessionInfo("bob", "", "", null, 0, true, 0))
    input.readInt()
    repeat(3) { input.readUTF() }
    val joinedAt = input.readInt()
    // Compared with the codec's own value for null rather than a fixed number.
    assertEquals(ClientInfo.dateCodec.encode(null), joinedAt)
    assertNotEquals(ClientInfo.dateCodec.encode(Date(1_700_000_000_000L)), joinedAt)
    assertEquals(0, input.readInt())
    assertEquals(true, input.readBoolean())
  }
}
