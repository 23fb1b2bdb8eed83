package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** A file of the directory, by its path relative to the directory, with its chunks in order. */
@Serializable
data class FileInfo(
    val path: String = "",
    val chunks: List<Chunk> = emptyList()
)
