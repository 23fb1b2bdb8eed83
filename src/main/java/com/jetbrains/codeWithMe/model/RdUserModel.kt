package com.jetbrains.codeWithMe.model

/** A user of the session; [colorIndex] picks the user's colour. */
data class RdUserModel(val name: String, val colorIndex: Int)
