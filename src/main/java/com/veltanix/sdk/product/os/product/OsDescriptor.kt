/*
 * Serializable pairing of version and product descriptors; a device matches when its USB
 * descriptor matches any listed product identity.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.usb.core.UsbDevice

import kotlinx.serialization.Serializable

@Serializable
data class OsDescriptor(
    val versionDescriptor: OsVersionDescriptor,
    val productDescriptor: OsProductDescriptor,
) {
    fun matches(usbDevice: UsbDevice): Boolean {
        return productDescriptor.identities.any { it.matches(usbDevice.descriptor()) }
    }
}
