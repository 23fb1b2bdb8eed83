package com.jetbrains.codeWithMe.model

/** The settings a session was started with. */
class SessionSettings
