/*
 * Stand-in for a USB device running the OS responder firmware, which is not here. It reports raw
 * standard descriptors (one vendor-specific interface with a bulk IN and a bulk OUT endpoint) and
 * answers from what it was sent: vendor requests at index -1 carry a responder command in value;
 * any other index is a block command id with the block id in its low byte. Bulk OUT data goes into
 * its pipe and bulk IN reads it back.
 */
package com.veltanix.sdk.stubs

import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SimulatedOsDevice(
    private val vendorId: Int,
    private val productId: Int,
    private val bcdDevice: Int,
    private val serialNumber: String,
    private val blockIds: Set<Int>,
    private val hasVendorInterface: Boolean = true,
) : UsbDevice {
    /** Stored payload of each block the device has. */
    val blocks = blockIds.associateWith { ByteArray(0) }.toMutableMap()
    @Volatile var error = 0
    @Volatile var stayBusy = false
    /** Timeout the host gave the last bulk transfer. */
    @Volatile var lastBulkTimeoutMs = 0L
    private var busyStatusReads = 0
    private var claimed = false
    private val pipe = ArrayDeque<Byte>()
    private var written = 0

    override fun descriptor() = UsbDeviceDescriptor(
        ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
            .put(18).put(1).putShort(0x0200).put(0).put(0).put(0).put(64)
            .putShort(vendorId.toShort()).putShort(productId.toShort()).putShort(bcdDevice.toShort())
            .put(1).put(2).put(3).put(1)
            .array()
    )

    override fun serialNumber() = serialNumber

    override fun interfaces() = if (!hasVendorInterface) emptyList() else listOf(
        UsbInterfaceDescriptor(
            byteArrayOf(9, 4, 0, 0, 2, 0xFF.toByte(), 0, 0, 0),
            listOf(
                UsbEndpointDescriptor(byteArrayOf(7, 5, ENDPOINT_IN.toByte(), 2, 64, 0, 0)),
                UsbEndpointDescriptor(byteArrayOf(7, 5, ENDPOINT_OUT.toByte(), 2, 64, 0, 0)),
            ),
        )
    )

    inner class Opened(private val engine: SimulatedUsbEngine) : UsbOpenedDevice {
        override fun claimInterface(usbInterface: UsbInterfaceDescriptor) {
            claimed = true
        }

        // timeoutMs is ignored and every answer is immediate, unlike a real device, whose control
        // transfer can stall or take until the timeout.
        override fun controlTransfer(
            requestType: Int,
            request: Int,
            value: Short,
            index: Short,
            buffer: ByteBuffer,
            timeoutMs: Long,
        ): TransferResult {
            val isIn = requestType and 0x80 != 0
            if (index.toInt() == -1) {
                return responderCommand(value.toInt(), buffer)
            }
            val blockId = index.toInt() and 0xFF
            val stored = blocks[blockId] ?: run {
                error = INVALID_COMMAND_ID
                return if (isIn) TransferResult.Failure.ErrorPipe else TransferResult.Success(buffer.remaining())
            }
            if (isIn) {
                return reply(buffer, stored)
            }
            val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
            blocks[blockId] = payload
            busyStatusReads = BUSY_STATUS_READS_AFTER_WRITE
            return TransferResult.Success(payload.size)
        }

        private fun responderCommand(command: Int, buffer: ByteBuffer): TransferResult = when (command) {
            GET_STATUS -> {
                val busy = stayBusy || busyStatusReads > 0
                busyStatusReads = (busyStatusReads - 1).coerceAtLeast(0)
                reply(buffer, ByteBuffer.allocate(8).putInt(error).put(if (busy) 1 else 0).array())
            }
            GET_PIPE_STATUS -> reply(
                buffer,
                ByteBuffer.allocate(12)
                    .put(if (claimed) PIPE_OPENED else PIPE_CONFIGURED).put(0).put(PIPE_FEATURES).put(0)
                    .putInt(written).putInt(pipe.size)
                    .array(),
            )
            SET_HARD_RESET -> {
                engine.detach(this@SimulatedOsDevice)
                // The new device is attached at once; a real device that resets is gone from the
                // bus for a while before it enumerates again.
                engine.attach(SimulatedOsDevice(vendorId, productId, bcdDevice, serialNumber, blockIds, hasVendorInterface))
                TransferResult.Success(buffer.remaining())
            }
            SET_CLEAR_STATUS -> {
                error = 0
                TransferResult.Success(buffer.remaining())
            }
            else -> TransferResult.Failure.ErrorPipe
        }

        /** Sends at most the length the host asked for, as a device does. */
        private fun reply(buffer: ByteBuffer, bytes: ByteArray): TransferResult {
            val length = minOf(bytes.size, buffer.remaining())
            buffer.put(bytes, 0, length)
            return TransferResult.Success(length)
        }

        // An IN transfer on an empty pipe returns zero bytes at once, unlike real USB, where a
        // bulk IN waits for data until the timeout ends.
        override fun bulkTransfer(endpoint: UsbEndpointDescriptor, buffer: ByteBuffer, timeoutMs: Long): TransferResult {
            if (!claimed) {
                return TransferResult.Failure.ErrorPipe
            }
            lastBulkTimeoutMs = timeoutMs
            return when (endpoint.bEndpointAddress()) {
                ENDPOINT_OUT -> {
                    val length = buffer.remaining()
                    repeat(length) { pipe.addLast(buffer.get()) }
                    written += length
                    TransferResult.Success(length)
                }
                ENDPOINT_IN -> {
                    val length = minOf(buffer.remaining(), pipe.size)
                    repeat(length) { buffer.put(pipe.removeFirst()) }
                    TransferResult.Success(length)
                }
                else -> TransferResult.Failure.ErrorPipe
            }
        }

        override fun close() {
            claimed = false
        }
    }

    private companion object {
        const val ENDPOINT_IN = 0x81
        const val ENDPOINT_OUT = 0x01
        const val GET_STATUS = 0
        const val GET_PIPE_STATUS = 1
        const val SET_HARD_RESET = 2
        const val SET_CLEAR_STATUS = 3
        const val INVALID_COMMAND_ID = -0xfc
        const val BUSY_STATUS_READS_AFTER_WRITE = 3
        const val PIPE_CONFIGURED: Byte = 1
        const val PIPE_OPENED: Byte = 2
        const val PIPE_FEATURES: Byte = 1 // streaming
    }
}
