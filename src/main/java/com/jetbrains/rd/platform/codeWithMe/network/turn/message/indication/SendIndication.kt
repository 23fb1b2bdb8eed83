/*
 * Wraps data and a peer address in a STUN Send indication built by ice4j's MessageFactory.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication

import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.TransactionID

/** A STUN Send indication that carries [data] to [peerAddress] through the TURN server. */
class SendIndication(private val peerAddress: TransportAddress, private val data: ByteArray) {
  /**
   * Each call makes a new transaction ID.
   */
  fun create(): Message =
    MessageFactory.createSendIndication(peerAddress, data, TransactionID.createNewTransactionID().bytes)
}
