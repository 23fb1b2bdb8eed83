// Stand-in for the host IDE's client id: the id of the client an action runs for; this process is the only, local client.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("local")

    val cachedService: ClientIdService? = ClientIdService()

    fun getClientIdLogger(): Logger = Logger.getInstance(ClientId::class.java)
  }
}
