package com.jetbrains.rd.platform.codeWithMe.network

import java.net.InetSocketAddress

/** A packet received from [address]. */
class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)
