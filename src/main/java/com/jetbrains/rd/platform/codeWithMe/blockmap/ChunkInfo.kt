package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** A distinct chunk of the directory, with the file it was first found in. */
@Serializable
data class ChunkInfo(
    val path: String = "",
    val chunk: Chunk = Chunk()
)
