package com.jetbrains.rd.platform.codeWithMe.network.turn.data

/** A TURN permission installed for a peer. */
class PermissionInfo
