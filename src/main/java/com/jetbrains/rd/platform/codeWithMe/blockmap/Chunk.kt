/*
 * A serializable record of a chunk's content hash, offset and length, where the defaults allow
 * decoding with fields absent. Its companion keeps one boolean flag shared by every Chunk,
 * starting false.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

@Serializable
data class Chunk(
    val hash: String = "",
    val offset: Int = 0,
    val length: Int = 0
) {

    // Equality and hash ignore the offset: chunks match by content hash and length.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Chunk
        if (hash != other.hash) return false
        return length == other.length
    }

    /**
     * Uses only the fields that equals compares, so two chunks differing only in offset also hash
     * alike.
     */
    override fun hashCode(): Int = 31 * hash.hashCode() + length

    @Suppress("unused")
    companion object{
        private var flag : Boolean = false
        @JvmStatic
        public fun setFlag(value : Boolean){
            this.flag = value
        }
        @JvmStatic
        public fun getFlag() : Boolean{
            return this.flag
        }
        @JvmStatic
        public fun isFlagUnset() : Boolean{
            // True exactly when getFlag would return false.
            return !this.flag
        }
    }
}
