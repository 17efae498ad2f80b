package com.gallavio.manualbackup

data class ItemHash private constructor(private val hash: String) {

    companion object {
        // Items are identified by their name followed by their size
        fun of(name: String, size: Long): ItemHash {
           // For example, name "a.jpg" with size 10 gives "a.jpg|10".
           return ItemHash("$name|$size")
        }
    }
}
