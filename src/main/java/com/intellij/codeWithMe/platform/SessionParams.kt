/*
 * Groups a session's identity, endpoint, on-premise flag and optional settings into one immutable
 * value.
 */
package com.intellij.codeWithMe.platform

import com.jetbrains.codeWithMe.model.Identity
import com.jetbrains.codeWithMe.model.SessionSettings

/**
 * Equality and copy compare all four fields; settings is null when callers omit it.
 */
data class SessionParams(val identity: Identity,
                         val endpoint: Endpoint,
                         val isOnPremise: Boolean,
                         val settings: SessionSettings? = null)
