/*
 * Typed block commands through the product to the device, the block check, and the
 * operations; plus the packing of command ids.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.example.COUNTER_BLOCK_ID
import com.veltanix.sdk.example.Counter
import com.veltanix.sdk.example.CounterBlock
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.os.block.OsBlockCommand
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OsBlockTest {

    @Test
    fun `typed set and get reach the device through the product, also as operations`() {
        val device = simulatedDevice()
        // The test goes through the product, so a write only reaches the device once the device is
        // mounted.
        val product = Simulation().attach(device)
        val block = product.counterBlock

        block.setCounter(product, Counter(value = 42, step = 2, running = true)).getOrThrow()
        // value 42 is the big-endian Int 00 00 00 2A, step is the Short 00 02, and running is the
        // single byte 01.
        assertContentEquals(byteArrayOf(0, 0, 0, 42, 0, 2, 1), device.blocks[COUNTER_BLOCK_ID])
        assertEquals(Counter(42, 2, true), block.getCounter(product).getOrThrow())

        // Both operations share one context map, which lets the test read back what the get
        // operation recorded.
        val context = mutableMapOf<ContextKey, Any?>()
        block.setCounterOperation(Counter(7, 1, false)).execute(product, context).getOrThrow()
        assertEquals(Counter(7, 1, false), block.getCounterOperation().execute(product, context).getOrThrow())
        assertEquals(Counter(7, 1, false), context[ContextKey("counter.getCounter")])
    }

    @Test
    fun `the block check throws before sending for a block version too low or a disabled block`() {
        val product = Simulation().attach(simulatedDevice())
        val block = product.counterBlock

        // GET_COUNTER sets no required version. RESET_COUNTER needs version 2, above the version
        // the default package gives the block.
        assertTrue(block.supports(CounterBlock.GET_COUNTER))
        assertFalse(block.supports(CounterBlock.RESET_COUNTER))
        // The call throws instead of returning a failed Result, so the check happens before any
        // transfer.
        assertFailsWith<IllegalStateException> { block.resetCounter(product) }

        val descriptor = packageFile().osDescriptor
        // Replacing the descriptor with one that has no blocks disables the block. After that,
        // supports and the check refuse even a command that needs no version.
        product.updateDescriptor(descriptor.copy(productDescriptor = descriptor.productDescriptor.copy(blocks = emptyMap())))
        assertFalse(block.supports(CounterBlock.GET_COUNTER))
        assertFailsWith<IllegalStateException> { block.getCounter(product) }
    }

    @Test
    fun `cmdId puts the command in the high byte and the block id's low byte in the low byte`() {
        // Block id 0x1A5 contributes only its low byte 0xA5, and command 3 fills the high byte,
        // giving 0x03A5.
        assertEquals(0x03A5.toShort(), OsBlockCommand("command", 3).cmdId(0x1A5))
    }
}
