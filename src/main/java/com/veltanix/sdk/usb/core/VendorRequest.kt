/*
 * Vendor-type control requests to the device recipient. A read returns what the device sent, from
 * position 0 to the byte count; a failed transfer becomes a failure holding a TransferException.
 */
package com.veltanix.sdk.usb.core

import java.nio.ByteBuffer
import kotlin.time.Duration

private const val REQUEST_TYPE_VENDOR_DEVICE_OUT = 0x40
private const val REQUEST_TYPE_VENDOR_DEVICE_IN = 0xC0
private const val VENDOR_REQUEST = 0

fun UsbOpenedDevice.deviceVendorRequestRead(
    index: Short,
    value: Short = 0,
    length: Int,
    timeout: Duration,
): Result<ByteBuffer> {
    val buffer = ByteBuffer.allocateDirect(length)
    return controlTransfer(REQUEST_TYPE_VENDOR_DEVICE_IN, VENDOR_REQUEST, value, index, buffer, timeout.inWholeMilliseconds)
        .toIntResult()
        .map { buffer.clear().limit(it) }
}

fun UsbOpenedDevice.deviceVendorRequestWrite(
    buffer: ByteBuffer,
    index: Short,
    value: Short = 0,
    timeout: Duration,
): Result<Unit> =
    controlTransfer(REQUEST_TYPE_VENDOR_DEVICE_OUT, VENDOR_REQUEST, value, index, buffer, timeout.inWholeMilliseconds)
        .toIntResult()
        .map { }
