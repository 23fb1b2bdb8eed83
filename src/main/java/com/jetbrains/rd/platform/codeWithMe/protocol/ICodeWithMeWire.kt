/*
 * Describes a wire by its transport and speeds; WireStatsRegistryService reads both for each
 * registered wire it shows.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.jetbrains.codeWithMe.transport.TransportType

/** A connection of the session, with the transport it goes over. */
interface ICodeWithMeWire {
  val transportType: TransportType
  val transportStats: TransportStats
}

/** Bytes a second sent and received over a wire. */
data class TransportStats(val sendSpeed: Long, val receiveSpeed: Long)
