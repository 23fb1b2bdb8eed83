/*
 * Holds one QUIC connection's lifetime, optional address and endpoint, and datagram socket, and
 * bases equality and hashing on all four.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress

data class QuicConnectionInfo(val lifetimeDef: LifetimeDefinition, val address: InetSocketAddress?, val quicEndpoint: String?, val socket: IDatagramSocketWrapper) {

    override fun hashCode(): Int {
        // Folds the four hashes with a multiply-by-31 scheme, where a null address or endpoint
        // adds 0; equal objects therefore hash alike, since equals treats two nulls as equal.
        return 31 * (31 * (31 * lifetimeDef.hashCode() + (address?.hashCode() ?: 0)) + (quicEndpoint?.hashCode() ?: 0)) + socket.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuicConnectionInfo) return false
        return lifetimeDef == other.lifetimeDef &&
            this.address == other.address &&
            this.quicEndpoint == other.quicEndpoint &&
            this.socket == other.socket
    }
}
