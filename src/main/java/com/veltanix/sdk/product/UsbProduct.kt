/*
 * A product a registry can hand a USB device to: it says whether it takes the device, mounts and
 * unmounts it, and shows the device mounted now.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.usb.core.UsbDevice
import kotlinx.coroutines.flow.StateFlow

interface UsbProduct {
    fun mountedDevice(): StateFlow<UsbDevice?>

    fun shouldMount(usbDevice: UsbDevice): Boolean

    fun mount(usbDevice: UsbDevice)

    fun unmount(usbDevice: UsbDevice)
}
