/*
 * Encodes dates as whole seconds since the epoch; toIntExact throws for dates beyond the Int
 * range.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import java.util.Date

object ClientInfo {
  val dateCodec = DateCodec
}

/** A date on the wire: whole seconds since the epoch, 0 for no date. */
object DateCodec {
  fun encode(date: Date?): Int = if (date == null) 0 else Math.toIntExact(date.time / 1000)
}
