/*
 * Describes a named block by id and version, serialized with the id under the key "identifier".
 * fromDescriptor looks the name up in a product descriptor's block map and falls back to a
 * placeholder when the name is absent.
 */
package com.veltanix.sdk.product.os.block

import com.veltanix.sdk.product.os.product.OsDescriptor
import com.veltanix.sdk.product.os.product.OsProductDescriptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OsBlockDescriptor(
    var name: String,
    @SerialName("identifier")
    var id: Int,
    var version: Int,
) {
    companion object {
        fun default(name: String): OsBlockDescriptor = OsBlockDescriptor(name, -1, 0)

        fun fromDescriptor(descriptor: OsProductDescriptor, name: String): OsBlockDescriptor {
            return descriptor.blocks[name]?.let {
                OsBlockDescriptor(name, it.id, it.version)
            } ?: default(name)
        }
        fun fromDescriptor(descriptor: OsDescriptor, name: String): OsBlockDescriptor {
            return descriptor.productDescriptor.blocks[name]?.let {
                OsBlockDescriptor(name, it.id, it.version)
            } ?: default(name)
        }
    }

    /**
     * Only a block whose fields both differ from the placeholder counts as enabled, so default's
     * id -1 and version 0 make it false.
     */
    fun enabled(): Boolean = 0 != version && -1 != id
}
