/*
 * Holds one session participant's identity and permissions, and writes them to a DataOutput in a
 * fixed order that any reader must mirror.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import java.io.DataOutput
import java.util.Date

data class SessionInfo(
    val userName: String,
    val displayName: String,
    val email: String,
    val joinedAt: Date?,
    val colorIndex: Int,
    val isHost: Boolean,
    val accessLevel: Int
) {

  // accessLevel is written first, ahead of the other fields
  fun writeTo(out: DataOutput) {
        out.writeInt(accessLevel)
        // writeUTF fails with UTFDataFormatException for strings longer than 65535 encoded bytes.
        out.writeUTF(userName)
        out.writeUTF(displayName)
        out.writeUTF(email)
        // The nullable join date is stored as an Int through ClientInfo's shared codec, so readers
        // must decode it with that same codec.
        out.writeInt(ClientInfo.dateCodec.encode(joinedAt))
        out.writeInt(colorIndex)
        out.writeBoolean(isHost)
    }
  companion object
}
