/*
 * Describes an OS release for serialization; the compact short version is expanded into a Version
 * on first access and then cached.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.common.Version
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OsVersionDescriptor(
    @SerialName("version_short")
    val versionShort: UShort,
    val minVersion: Version,
    val size: Int,

    val notes: String = "",
) {
    val version by lazy { Version.fromShort(versionShort) }
}
