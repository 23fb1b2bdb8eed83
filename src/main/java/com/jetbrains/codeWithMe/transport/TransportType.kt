/*
 * Transport kinds a wire reports; the wire stats dialog prints them by name.
 */
package com.jetbrains.codeWithMe.transport

enum class TransportType {
  WsRelay,
  TurnRelayQuic,
  Peer2PeerQuic,
  DirectTcp
}
