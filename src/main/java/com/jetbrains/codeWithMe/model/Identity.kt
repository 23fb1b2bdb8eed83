package com.jetbrains.codeWithMe.model

/** Who takes part in a session. */
class Identity
