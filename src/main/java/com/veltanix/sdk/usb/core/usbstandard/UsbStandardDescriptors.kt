/*
 * Reads the fields the SDK uses from the USB 2.0 standard descriptors, as the raw little-endian
 * bytes a device reports them: device (18 bytes), interface (9) and endpoint (7).
 */
package com.veltanix.sdk.usb.core.usbstandard

import java.nio.ByteBuffer
import java.nio.ByteOrder

class UsbDeviceDescriptor(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes.copyOf()).order(ByteOrder.LITTLE_ENDIAN)

    fun idVendor(): Int = buffer.getShort(8).toInt() and 0xFFFF

    fun idProduct(): Int = buffer.getShort(10).toInt() and 0xFFFF

    fun bcdDevice(): Short = buffer.getShort(12)
}

class UsbInterfaceDescriptor(bytes: ByteArray, private val endpoints: List<UsbEndpointDescriptor>) {
    private val bInterfaceClass = bytes[5].toInt() and 0xFF

    fun bInterfaceClass(): Int = bInterfaceClass

    fun endpoints(): List<UsbEndpointDescriptor> = endpoints
}

class UsbEndpointDescriptor(bytes: ByteArray) {
    private val bEndpointAddress = bytes[2].toInt() and 0xFF

    fun bEndpointAddress(): Int = bEndpointAddress

    /** Bit 7 of the address gives the direction: set for device-to-host. */
    fun isIn(): Boolean = bEndpointAddress and 0x80 != 0
}
