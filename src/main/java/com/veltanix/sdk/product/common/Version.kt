/*
 * A major.minor.patch version, ordered field by field. fromShort reads the 0xJJMN form of USB's
 * bcdDevice: the high byte is the major, then a nibble each for minor and patch, so Versions order
 * as their shorts do.
 */
package com.veltanix.sdk.product.common

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<Version> {
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

    companion object {
        fun fromShort(value: UShort): Version =
            value.toInt().let { Version(it shr 8, (it shr 4) and 0xF, it and 0xF) }

        fun fromShort(value: Short): Version = fromShort(value.toUShort())
    }
}
