/*
 * Sends vendor control requests to a USB device's OS responder and turns their outcomes into
 * `Result` values. `setCmd` and `getCmd` use the command id as the request index. The status,
 * pipe-status, clear and reset requests instead use index -1 with the command code in the value
 * field. Every `executeVendorCommand` call runs its block on the opened device and catches
 * anything thrown. It then rebuilds the error as an `OsCmdException` whose message includes the OS
 * error code. A set command only counts as done once polling of the status register shows the
 * device is no longer busy.
 */
package com.veltanix.sdk.product.os.modules

import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.os.block.OsExecutor
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdCmdIdEnum
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdGetPipeStatusCmd
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdGetStatusCmd
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.deviceVendorRequestRead
import com.veltanix.sdk.usb.core.deviceVendorRequestWrite
import com.veltanix.sdk.usb.core.serializer.Decoder

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout

/**
 * OS responder module for vendor-controlled commands.
 *
 * Responsible for:
 * - Reading OS status and pipe error status.
 * - Triggering hard resets and status clearing.
 * - Running set/get commands with status polling, timeouts and error reporting.
 */
class OsResponderModule : UsbProductModuleInterface, OsExecutor {

    /**
     * Sends `input` with index = `id` and the caller's timeout. If the write succeeds, it then
     * polls until the device is idle. `onSuccess` hands back the write's own `Result`, so a
     * failure seen while polling is never returned here. It can only escape as a thrown exception,
     * which `executeVendorCommand` catches.
     */
    override fun setCmd(id: Short, input: ByteBuffer, timeout: Duration): Result<Unit> =
        executeVendorCommand(id, timeout) {
            deviceVendorRequestWrite(
                input,
                index = id,
                timeout = timeout
            ).onSuccess {
                // This polling gets its own full `timeout` budget after the write, so the whole
                // call can take up to about twice `timeout`.
                waitForDeviceIdle(id, timeout)
            }
        }

    /**
     * Reads up to `READ_BUFFER_SIZE` (64) bytes for command `id` without any status polling. The
     * buffer is returned as the device delivered it.
     */
    override fun getCmd(id: Short, timeout: Duration): Result<ByteBuffer> =
        executeVendorCommand(id, timeout) {
            deviceVendorRequestRead(index = id, length = READ_BUFFER_SIZE, timeout = timeout)
        }

    /**
     * Read pipe error status.
     */
    fun getPipeStatus(): Result<OsVendorCmdGetPipeStatusCmd> =
        executeVendorCommand(OsVendorCmdCmdIdEnum.GET_PIPE_STATUS_CMD_ID.code.toShort(), DEFAULT_TIMEOUT) {
            // Reads 12 bytes of pipe status. Because this runs through `executeVendorCommand`, a
            // thrown transfer error comes back with the OS status attached.
            deviceVendorRequestRead(
                index = OSEXEC_VENDOR_REQUEST_INDEX,
                value = OsVendorCmdCmdIdEnum.GET_PIPE_STATUS_CMD_ID.code.toShort(),
                length = 12,
                timeout = DEFAULT_TIMEOUT
            ).map { buffer ->
                val data = ByteArray(buffer.remaining())
                // Copies only the bytes left in the buffer, so the decoder never reads past what
                // the device sent.
                buffer.get(data)
                // Decodes the 12-byte payload into `OsVendorCmdGetPipeStatusCmd` through a
                // big-endian `DataInputStream`.
                Decoder(DataInputStream(ByteArrayInputStream(data)))
                    .decodeSerializableValue(OsVendorCmdGetPipeStatusCmd.serializer())
            }
        }

    /** Operation to force hardware reset. */
    fun <E : UsbProduct> forceRebootOperation(): Operation<E, Unit> =
        createForceRebootOperation()

    /** Operation to read OS status. */
    fun <E : UsbProduct> getStatusOperation(): Operation<E, OsVendorCmdGetStatusCmd> =
        withOpenedDeviceOperation("getOsResponderStatus") { _, _ ->
            deviceVendorRequestRead(
                index = OSEXEC_VENDOR_REQUEST_INDEX,
                value = OsVendorCmdCmdIdEnum.GET_STATUS_CMD_ID.code.toShort(),
                length = 8,
                timeout = DEFAULT_TIMEOUT
            ).map { buffer ->
                val data = ByteArray(buffer.remaining())
                // Same copy-then-decode path as the pipe status read, but for the 8-byte
                // `OsVendorCmdGetStatusCmd`.
                buffer.get(data)
                Decoder(DataInputStream(ByteArrayInputStream(data)))
                    .decodeSerializableValue(OsVendorCmdGetStatusCmd.serializer())
            }
        }

    /** Operation to read pipe error status. */
    fun <E : UsbProduct> getPipeStatusOperation(): Operation<E, OsVendorCmdGetPipeStatusCmd> =
        withOpenedDeviceOperation("getOsPipeStatus") { _, _ ->
            deviceVendorRequestRead(
                index = OSEXEC_VENDOR_REQUEST_INDEX,
                value = OsVendorCmdCmdIdEnum.GET_PIPE_STATUS_CMD_ID.code.toShort(),
                length = 12,
                timeout = DEFAULT_TIMEOUT
            ).map { buffer ->
                val data = ByteArray(buffer.remaining())
                // Unlike `getPipeStatus`, this operation form does not pass exceptions through
                // `handleCommandException`.
                buffer.get(data)
                Decoder(DataInputStream(ByteArrayInputStream(data)))
                    .decodeSerializableValue(OsVendorCmdGetPipeStatusCmd.serializer())
            }
        }

    /** Operation to clear OS errors. */
    fun <E : UsbProduct> clearStatusOperation(): Operation<E, Unit> =
        withOpenedDeviceOperation("clearOsResponderStatus") { _, _ ->
            clearOsResponderStatus()
        }

    /**
     * A `Result.failure` that the block returns, such as a failed transfer, is thrown on like any
     * exception inside `block`, so both come back as an `OsCmdException` with the OS error details.
     */
    private fun <T> executeVendorCommand(cmdId: Short, timeout: Duration, block: suspend UsbOpenedDevice.() -> Result<T>): Result<T> =
        withOpenedDeviceBlocking {
            // If the command failed (e.g. timeout, transfer error), attach OS details to the failure
            runCatching { Result.success(block().getOrThrow()) }.getOrElse { exception ->
                handleCommandException(this, cmdId, timeout, exception)
            }
        }

    /**
     * Asynchronous polling loop for OS responder completion.
     *
     * Polls the device status register until the device is no longer busy or a safety timeout is reached.
     * The delay between polls grows by 1 ms per round, capped at POLLING_MAX_DELAY.
     */
    private suspend fun UsbOpenedDevice.waitForDeviceIdle(cmdId: Short, timeout: Duration) {
        // When `timeout` runs out, this throws `TimeoutCancellationException`.
        // `handleCommandException` reports that as "Operation timed out" and clears the status.
        withTimeout(timeout) {
            // The delay is raised before each sleep, so the sleeps run 2, 3, …, 10 ms and then
            // stay at 10. The first nine sleeps add up to 54 ms.
            var delayMs = POLLING_INITIAL_DELAY
            // A failed status read is ignored, and the loop simply polls again until the device
            // becomes idle or the timeout fires.
            while (true) {
                // Poll status
                this@waitForDeviceIdle.refreshOsResponderStatus()
                    .onSuccess { status ->
                        if (!status.isBusy) {
                            // A non-zero error with the busy flag clear means the command finished
                            // but failed. The exception leaves `withTimeout` and is caught by
                            // `executeVendorCommand`.
                            if (status.error != 0) {
                                throw OsResponderCmdFailException(cmdId, status.error)
                            }
                            // The labeled return leaves both the `onSuccess` lambda and the
                            // endless loop at once.
                            return@withTimeout true // Success
                        }
                    }

                delayMs = (delayMs + 1).coerceAtMost(POLLING_MAX_DELAY)
                delay(delayMs)
            }
        }
    }

    private fun handleCommandException(
        device: UsbOpenedDevice, 
        cmdId: Short, 
        timeout: Duration, 
        exception: Throwable
    ): Result<Nothing> {
        var shouldClearStatus = false
        
        // Build error message based on exception type
        var osError: Int? = null
        
        // Picks the human-readable reason and decides whether the device status must be cleared
        // afterwards.
        val reason = when (exception) {
            is OsResponderCmdFailException -> {
                // The error code comes from the exception itself, so no extra status read is
                // needed for this case.
                osError = exception.errorCode
                "OS responded with error code: ${exception.errorCode}"
            }
            is OsResponderTimeoutException -> {
                // Timeouts and transfer failures leave the responder in an unknown state, so its
                // status is cleared. An OS-reported error is not cleared here.
                shouldClearStatus = true
                "Timeout polling status after ${timeout.inWholeMilliseconds}ms"
            }
            is TimeoutCancellationException -> {
                shouldClearStatus = true
                "Operation timed out after ${timeout.inWholeMilliseconds}ms"
            }
            is TransferException -> {
                shouldClearStatus = true
                // Only pipe and overflow failures get named messages. Any other transfer result is
                // printed as is.
                when (exception.transferResult) {
                    is TransferResult.Failure.ErrorPipe -> "Transfer Pipe Error"
                    is TransferResult.Failure.ErrorOverflow -> "Transfer Overflow Error"
                    else -> "Transfer Unknown: ${exception.transferResult}"
                }
            }
            else -> "Unexpected: ${exception::class.java.simpleName} - ${exception.message}"
        }
        
        // If no error was caught explicitly in the exception, try to read it
        val currentOsError = osError ?: device.refreshOsResponderStatus().getOrNull()?.error
        
        // The clear runs after the status read above, so the code reported is the one present
        // before the clear.
        if (shouldClearStatus) {
            // The outcome of the clear is ignored, so a failed clear never replaces the original
            // error.
            device.clearOsResponderStatus() // Best effort clear
        }
        
        // Example: an OS error of 3 gives "OS responded with error code: 3" followed by the line
        // "- OS Error Code: 3". A code of 0, or none when the status read failed, adds no second
        // line.
        val errorMessage = buildString {
            append(reason)
            if (currentOsError != null && currentOsError != 0) append("\n- OS Error Code: $currentOsError")
        }
        
        // Keeps the original exception as the cause, so its stack trace is preserved.
        return Result.failure(OsCmdException(cmdId, errorMessage, exception))
    }

    /**
     * `getOrThrow` inside `runCatching` folds both a thrown exception and a returned failure into
     * a single `Result.failure`.
     */
    private fun UsbOpenedDevice.refreshOsResponderStatus(): Result<OsVendorCmdGetStatusCmd> =
        runCatching {
            deviceVendorRequestRead(
                index = OSEXEC_VENDOR_REQUEST_INDEX,
                value = OsVendorCmdCmdIdEnum.GET_STATUS_CMD_ID.code.toShort(),
                length = 8,
                timeout = DEFAULT_TIMEOUT
            ).map { buffer ->
                val data = ByteArray(buffer.remaining())
                buffer.get(data)
                Decoder(DataInputStream(ByteArrayInputStream(data)))
                    .decodeSerializableValue(OsVendorCmdGetStatusCmd.serializer())
            }.getOrThrow()
        }

    /**
     * Sends the clear-status code with a one-byte placeholder payload. It uses a short 100 ms
     * timeout so that error handling is not held up for long.
     */
    private fun UsbOpenedDevice.clearOsResponderStatus(): Result<Unit> =
        deviceVendorRequestWrite(
            dummyBuffer(),
            index = OSEXEC_VENDOR_REQUEST_INDEX,
            value = OsVendorCmdCmdIdEnum.SET_CLEAR_STATUS_CMD_ID.code.toShort(),
            timeout = 100.milliseconds
        )

    /**
     * Asks the device for a hard reset through the OS exec index. The device may drop off the bus
     * before it acknowledges the request.
     */
    private fun <E : UsbProduct> createForceRebootOperation(): Operation<E, Unit> =
        withOpenedDeviceOperation("sendForceReboot") { _, _ ->
            deviceVendorRequestWrite(
                dummyBuffer(),
                index = OSEXEC_VENDOR_REQUEST_INDEX,
                value = OsVendorCmdCmdIdEnum.SET_HARD_RESET_CMD_ID.code.toShort(),
                timeout = DEFAULT_TIMEOUT
            )
            // Write errors are ignored; success is always reported.
            Result.success(Unit)
        }

    /**
     * Reading this property before it has been assigned throws
     * `UninitializedPropertyAccessException`.
     */
    override lateinit var openedDeviceFlow: StateFlow<UsbOpenedDevice?>
    companion object {
        /** New one-byte direct buffer for vendor control writes that carry no payload. */
        private fun dummyBuffer(): ByteBuffer = ByteBuffer.allocateDirect(1)

        /** Vendor request index used by the OS exec module. */
        private const val OSEXEC_VENDOR_REQUEST_INDEX: Short = -1

        /** Read length for generic get commands. */
        private const val READ_BUFFER_SIZE = 64
        
        // Polling config
        private const val POLLING_INITIAL_DELAY = 1L // ms
        // Caps the gap between status polls, so an idle device is noticed within about 10 ms plus
        // the time one read takes.
        private const val POLLING_MAX_DELAY = 10L // ms
        // The default one-second limit for status reads, pipe-status reads and the reset request.
        // Caller-supplied timeouts are used instead for set and get commands.
        private val DEFAULT_TIMEOUT = 1000.milliseconds
    }
}
