/*
 * A registry that picks, from a fixed list of descriptor files, the one that best matches each
 * device. It uses that match to create a new product or to update an existing one before mounting.
 * It can also look up the next update for a product's mounted device.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.UsbProductRegistry
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

abstract class OsProductRegistry<T: OsProduct>(
    val osDescriptorFiles: List<OsDescriptorFile>,
    engine: UsbDeviceEngine,
    removeScheduleDuration: Duration = 10.seconds
): UsbProductRegistry<T>(engine, removeScheduleDuration) {

    /**
     * Unlike createNewProduct, a device with no match throws here. The product's descriptor is
     * always replaced before the superclass mounts it.
     */
    override fun updateAndMountProduct(product: T, usbDevice: UsbDevice) {
        val bestMatch = osDescriptorFiles.findBestMatch(usbDevice) ?: throw IllegalArgumentException("No matching descriptor found for device")
        product.updateDescriptor(bestMatch.osDescriptor)
        super.updateAndMountProduct(product, usbDevice)
    }

    /**
     * Returns null when no file matches or the match has no osDescriptor, so no product is created
     * for that device.
     */
    override fun createNewProduct(
        usbDevice: UsbDevice
    ): T? {
        val bestMatch = osDescriptorFiles.findBestMatch(usbDevice)
        if(bestMatch != null) {
            if(bestMatch.osDescriptor != null) {
                return createNewOsProduct(usbDevice, bestMatch.osDescriptor, usbDeviceEngine)
            }
        }
        return null
    }

    abstract fun createNewOsProduct(
        usbDevice: UsbDevice,
        osDescriptor: OsDescriptor,
        engine: UsbDeviceEngine,
    ): T

    /**
     * Returns null when the product has no device mounted.
     */
    fun findNextUpdate(product: T): OsDescriptorFile? {
        product.mountedDevice().value?.let { device ->
            return osDescriptorFiles.findNextUpdate(device)
        }
        return null
    }
}
