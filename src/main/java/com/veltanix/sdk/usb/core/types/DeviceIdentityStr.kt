/*
 * A device identity as an OS package lists it: vendor and product id as hex strings. It matches a
 * device descriptor carrying both ids.
 */
package com.veltanix.sdk.usb.core.types

import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentityStr(
    val vendorId: String,
    val productId: String,
) {
    fun matches(descriptor: UsbDeviceDescriptor): Boolean {
        return vendorId.toInt(16) == descriptor.idVendor() && productId.toInt(16) == descriptor.idProduct()
    }
}
