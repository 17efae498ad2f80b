package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

/**
 * A version storage class for 'SemVersion'
 *
 * consists of 3 Integers for major, minor and patch version with names.
 * e.g. [major].[minor].[patch]
 */
open class SemVersion(var major: Int = 0, var minor: Int = 0, var patch: Int = 0) :
    Comparable<SemVersion> {

    /**
     * Compare two SemVersions.
     *
     * @param other The other version to compare with this one
     * @return -1 if this is less th [other], 0 the versions are equal and 1 if this is bigger
     */
    override fun compareTo(other: SemVersion): Int {
        // Fields are compared in order, major then minor then patch, so a later field only matters
        // when the earlier ones are equal. Comparison is numeric: 1.10.0 is greater than 1.9.5.
        return when {
            major < other.major -> -1
            major > other.major -> 1
            minor < other.minor -> -1
            minor > other.minor -> 1
            patch < other.patch -> -1
            patch > other.patch -> 1
            else -> 0
        }
    }

    /**
     * Only equals if the version is identically the same
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class check: a subclass instance never equals a plain SemVersion, even with the
        // same three numbers.
        if (javaClass != other?.javaClass) return false

        other as SemVersion

        if (major != other.major) return false
        if (minor != other.minor) return false
        if (patch != other.patch) return false

        return true
    }

    /**
     * Hashcode for this instance
     */
    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal versions hash alike. For 1.2.3 this gives
        // (1*31+2)*31+3 = 1026.
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    /**
     * Short print of this  instance
     */
    override fun toString() = "$major.$minor.$patch"

    /**
     * Parse a string to set the major, minor and patch version.
     *
     * @throws ParseException if the input [version] string is not a valid one.
     */
    @Throws(ParseException::class)
    fun set(version: String) {
        // find, not a full match, so the first run of digits anywhere in the text is used and the
        // rest is ignored.
        val result = REGEX.find(version)
        if (result != null) {
            // groupValues[0] is the whole match and is skipped. The other three are the major,
            // minor and patch captures.
            val (_, start, end, length) = result.groupValues
            // Empty captures, or digit runs too large for Int, become 0.
            major = start.toIntOrNull() ?: 0
            minor = end.toIntOrNull() ?: 0
            patch = length.toIntOrNull() ?: 0
        } else {
            // Thrown only when the string has no digit at all. The fields are left unchanged.
            throw ParseException(
                "Version string \"$version\" is not in SemVersion Format",
                0
            )
        }
    }

    companion object {
        /**
         * Parse a string to create a new SemVersion instance.
         * It can be retrieved from the input string
         * [major].[minor].[patch]
         *
         * The format of [major], [minor] and [patch] should be an int.
         * If an input part is not a value, it will be 0.
         * The value set as default is, if the input is not containing for an segment
         * (e.g. Input = "1.2" => "Segment for [patch] is empty => patch = 0")
         */
        @JvmStatic
        @JvmName("parse")
        @Throws(ParseException::class)
        fun parseVersion(version: String): SemVersion {
            // Starts at 0.0.0, which set() overwrites on success.
            val semVersion = SemVersion()
            semVersion.set(version)
            return semVersion
        }

        /**
         * The dots are optional and the last two groups may be empty, so "7" parses as 7.0.0 and
         * "1.2" as 1.2.0.
         */
        private val REGEX: Regex = """([0-9]+)[.]?([0-9]*)[.]?([0-9]*)""".toRegex()
    }
}
