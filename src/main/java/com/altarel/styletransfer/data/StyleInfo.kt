/*
 * Describes one style: a name, a modification value, an icon path, the blend weight w and the
 * bottleneck vector that StyleTransferModel blends with the content's. Both equals and hashCode
 * take every field into account, and hashCode uses contentHashCode so that equal arrays hash
 * alike.
 */
package com.altarel.styletransfer.data

data class StyleInfo (
        val name: String,
        val modDate: Int,
        val iconPath: String,
        val w: Float,
        val bottleneck: FloatArray
) {
    // Compares the bottleneck by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StyleInfo

        if (name != other.name) return false
        if (modDate != other.modDate) return false
        if (iconPath != other.iconPath) return false
        if (w != other.w) return false
        if (!bottleneck.contentEquals(other.bottleneck)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + modDate
        result = 31 * result + iconPath.hashCode()
        result = 31 * result + w.hashCode()
        result = 31 * result + bottleneck.contentHashCode()
        return result
    }
}
