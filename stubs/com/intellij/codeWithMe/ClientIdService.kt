// Stand-in for the host IDE's client id service: holds the id of the client the current code runs for.
package com.intellij.codeWithMe

class ClientIdService {
  @Volatile
  var clientIdValue: String? = ClientId.localId.value

  fun isValid(clientId: ClientId?): Boolean = clientId == ClientId.localId
}
