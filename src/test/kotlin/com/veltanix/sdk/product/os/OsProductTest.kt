/*
 * The registry following attach and detach, and the product's mount rules, helpers
 * and descriptor updates.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.example.CounterBlock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.first

class OsProductTest {

    @Test
    fun `attach creates and mounts a product, detach unmounts and drops it, re-attach remounts it refreshed`() {
        val simulation = Simulation(
            listOf(packageFile(0x0100, counterVersion = 1), packageFile(0x0200, counterVersion = 2)),
            removeScheduleDuration = 300.milliseconds,
        )
        // A device with a foreign product id comes first; the check below that products holds just
        // one product shows the registry made none for it.
        simulation.engine.attach(simulatedDevice(productId = 0x9999))
        val first = simulatedDevice(bcdDevice = 0x0100)
        val product = simulation.attach(first)
        assertEquals(listOf(product), simulation.registry.products.value)
        assertEquals("SN-1", product.lockedSerialNumber)
        // bcdDevice 0x0100 is expected to pick the first package, whose counter block at version 1
        // lacks RESET_COUNTER; the 0x0200 device below picks the version 2 package, which has it.
        assertFalse(product.counterBlock.supports(CounterBlock.RESET_COUNTER))

        simulation.engine.detach(first)
        // The product object outlives the detach: its mountedDevice flow is expected to turn null,
        // and the same object is watched again after re-attach.
        await { product.mountedDevice().first { it == null } }

        // The same unit back after a firmware update: the product is kept and its blocks see the
        // newer package's descriptor.
        val updated = simulatedDevice(bcdDevice = 0x0200)
        simulation.engine.attach(updated)
        await { product.mountedDevice().first { it == updated } }
        assertTrue(product.counterBlock.supports(CounterBlock.RESET_COUNTER))
        // 400 ms is longer than the 300 ms removeScheduleDuration, so a removal left over from the
        // detach would have dropped the product before the check below.
        Thread.sleep(400)
        assertEquals(listOf(product), simulation.registry.products.value)

        simulation.engine.detach(updated)
        // After the last detach the product is dropped once the 300 ms schedule ends, well inside
        // await's 5-second limit.
        await { simulation.registry.products.first { it.isEmpty() } }
    }

    @Test
    fun `a product mounts only a matching device carrying its locked serial number, and tells its helpers`() {
        val device = simulatedDevice(serialNumber = "SN-1")
        val product = Simulation().attach(device)
        assertTrue(product.counterBlock.mounted)

        assertTrue(product.shouldMount(simulatedDevice(serialNumber = "SN-1")))
        assertFalse(product.shouldMount(simulatedDevice(serialNumber = "SN-2")))
        // The serial matches here but the product id does not, so the serial alone is not enough.
        assertFalse(product.shouldMount(simulatedDevice(serialNumber = "SN-1", productId = 0x9999)))

        // Unmounting directly, without the engine, still reaches the counter block and clears
        // mountedDevice.
        product.unmount(device)
        assertFalse(product.counterBlock.mounted)
        assertNull(product.mountedDevice().value)
    }
}
