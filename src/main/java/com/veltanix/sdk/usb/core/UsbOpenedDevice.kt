/*
 * An opened USB device. Control and bulk transfers report their outcome as a TransferResult
 * instead of throwing; the buffer's remaining bytes are what is sent, or the room for what is read.
 */
package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer

interface UsbOpenedDevice {
    fun claimInterface(usbInterface: UsbInterfaceDescriptor)

    fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Short,
        index: Short,
        buffer: ByteBuffer,
        timeoutMs: Long,
    ): TransferResult

    fun bulkTransfer(endpoint: UsbEndpointDescriptor, buffer: ByteBuffer, timeoutMs: Long): TransferResult

    fun close()
}
