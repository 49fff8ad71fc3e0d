/*
 * Serializable product record: the device identities it covers, plus name-keyed block descriptors
 * split into blocks and drivers.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.os.block.OsBlockDescriptor
import com.veltanix.sdk.usb.core.types.DeviceIdentityStr
import kotlinx.serialization.Serializable

@Serializable
data class OsProductDescriptor(
    val identities: List<DeviceIdentityStr>,

    // Blocks config
    val blocks: Map<String, OsBlockDescriptor>,

    val drivers: Map<String, OsBlockDescriptor>
)
