/*
 * Responder commands with status polling and OS error reporting, the responder's
 * status operations, and bulk transfers over the vendor-specific interface.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.example.Counter
import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.product.os.modules.OsCmdException
import com.veltanix.sdk.product.os.modules.OsResponderCmdFailException
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdGetStatusCmd
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdPipeStatusEnum
import com.veltanix.sdk.product.os.responders.blocks.supportsStreaming
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

class OsResponderTest {

    @Test
    fun `a set command returns once the device is idle again`() {
        val product = Simulation().attach(simulatedDevice())

        // The stub answers busy to the next three status reads after a block write, so the
        // not-busy read below holds only if setCounter polled past all three before returning.
        product.counterBlock.setCounter(product, Counter(1, 1, true)).getOrThrow()

        val status = product.osResponderModule().getStatusOperation<ExampleProduct>().execute(product).getOrThrow()
        assertFalse(status.isBusy)
    }

    @Test
    fun `an OS error, a transfer failure and a timeout come back as OsCmdException with the OS error code`() {
        // The package lists the counter block, but this device lacks it.
        val device = simulatedDevice(blockIds = emptySet())
        val product = Simulation().attach(device)
        val block = product.counterBlock

        // The set transfer itself succeeds; the -252 in the message is -0xfc, reported by the
        // status read that follows, and the cause carries it as errorCode.
        val osError = block.setCounter(product, Counter(1, 1, true)).exceptionOrNull() as OsCmdException
        assertEquals("Cmd 261 Error: OS responded with error code: -252\n- OS Error Code: -252", osError.message)
        assertEquals(-0xfc, (osError.cause as OsResponderCmdFailException).errorCode)
        // The failed set leaves the device's error in place rather than clearing it.
        assertEquals(-0xfc, device.error)

        // The stub sets -0xfc again before failing this IN transfer, so the message carries that
        // code while the device ends with its error cleared.
        val transferFailure = block.getCounter(product).exceptionOrNull() as OsCmdException
        assertEquals("Cmd 517 Error: Transfer Pipe Error\n- OS Error Code: -252", transferFailure.message)
        assertEquals(0, device.error)

        // stayBusy makes every status read answer busy, so the polling gives up, and the error the
        // set caused is still reported with the timeout.
        device.stayBusy = true
        val timeout = block.setCounter(product, Counter(1, 1, true)).exceptionOrNull() as OsCmdException
        assertEquals("Cmd 261 Error: Operation timed out after 100ms\n- OS Error Code: -252", timeout.message)
        assertEquals(0, device.error)
    }

    @Test
    fun `status, pipe status and clear operations read and reset the responder`() {
        val device = simulatedDevice()
        val product = Simulation().attach(device)
        val module = product.osResponderModule()
        device.error = -0xfa

        assertEquals(OsVendorCmdGetStatusCmd(error = -0xfa), module.getStatusOperation<ExampleProduct>().execute(product).getOrThrow())
        module.clearStatusOperation<ExampleProduct>().execute(product).getOrThrow()
        // After clearing, the stub reports error 0 and not busy, which is expected to equal a
        // default-constructed status.
        assertEquals(OsVendorCmdGetStatusCmd(), module.getStatusOperation<ExampleProduct>().execute(product).getOrThrow())

        // The stub refuses bulk transfers until an interface is claimed, so this transfer
        // succeeding means the module claimed it, which also turns the reported pipe state from
        // configured to opened.
        product.vendorSpecModule.bulkTransferOut(ByteBuffer.wrap(byteArrayOf(1, 2, 3))).getOrThrow()
        val pipeStatus = module.getPipeStatus().getOrThrow()
        assertEquals(OsVendorCmdPipeStatusEnum.PIPE_STATUS_OPENED, pipeStatus.status)
        assertEquals(3u, pipeStatus.written)
        // The stub's features byte is 1, which the test reads as streaming support.
        assertTrue(pipeStatus.supportsStreaming)
        assertEquals(pipeStatus, module.getPipeStatusOperation<ExampleProduct>().execute(product).getOrThrow())
    }

    @Test
    fun `a forced reboot drops the device off the bus and the registry mounts it again`() {
        val device = simulatedDevice()
        val product = Simulation().attach(device)

        // The stub handles this by detaching itself and attaching a new device object with the
        // same ids and serial number.
        product.osResponderModule().forceRebootOperation<ExampleProduct>().execute(product).getOrThrow()

        // Waits for a different device object on the same product, meaning the registry mounted
        // the replacement device on the product it already had.
        val rebooted = await { product.mountedDevice().first { it != null && it != device } }
        assertNotSame(device, rebooted)
        // The new device starts with no pending busy reads, so its first status read is idle.
        assertFalse(product.osResponderModule().getStatusOperation<ExampleProduct>().execute(product).getOrThrow().isBusy)
    }

    @Test
    fun `bulk data goes out and comes back over the vendor-specific interface`() {
        val device = simulatedDevice()
        val product = Simulation().attach(device)

        assertEquals(4, product.vendorSpecModule.bulkTransferOut(ByteBuffer.wrap(byteArrayOf(9, 8, 7, 6))).getOrThrow())
        val received = ByteBuffer.allocate(16)
        // Bulk IN hands back the queued pipe bytes up to the buffer's room, four here, leaving the
        // position at 4.
        assertEquals(4, product.vendorSpecModule.bulkTransferIn(received).getOrThrow())
        assertContentEquals(byteArrayOf(9, 8, 7, 6), received.array().copyOf(received.position()))

        // 500,000 bytes take over 333 ms at 12 Mbit/s, so the derived timeout must be longer.
        product.vendorSpecModule.bulkTransferOut(ByteBuffer.allocate(500_000)).getOrThrow()
        assertTrue(device.lastBulkTimeoutMs > 500_000 * 8 / 12_000)
    }

    @Test
    fun `bulk transfers fail on a device without the vendor-specific interface`() {
        // Without the vendor interface the device lists no interfaces, so neither endpoint can be
        // found.
        val product = Simulation().attach(simulatedDevice(hasVendorInterface = false))

        assertEquals(
            "No vendor spec out endpoint found",
            product.vendorSpecModule.bulkTransferOut(ByteBuffer.allocate(4)).exceptionOrNull()?.message,
        )
        assertEquals(
            "No vendor spec in endpoint found",
            product.vendorSpecModule.bulkTransferIn(ByteBuffer.allocate(4)).exceptionOrNull()?.message,
        )
    }
}
