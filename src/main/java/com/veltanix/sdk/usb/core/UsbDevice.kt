/*
 * An attached USB device as the platform reports it: its standard device descriptor, its serial
 * number and its interfaces with their endpoints.
 */
package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor

interface UsbDevice {
    fun descriptor(): UsbDeviceDescriptor

    fun serialNumber(): String?

    fun interfaces(): List<UsbInterfaceDescriptor>
}
