/*
 * Test fixture: the example's registry and product on the simulated engine from stubs/, with OS
 * package files written for the example device.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.example.COUNTER_BLOCK_ID
import com.veltanix.sdk.example.EXAMPLE_PRODUCT_ID
import com.veltanix.sdk.example.EXAMPLE_VENDOR_ID
import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.example.ExampleRegistry
import com.veltanix.sdk.example.exampleDescriptorJson
import com.veltanix.sdk.example.writeOsPackage
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import com.veltanix.sdk.stubs.SimulatedOsDevice
import com.veltanix.sdk.stubs.SimulatedUsbEngine
import java.nio.file.Files
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Writes a fresh temporary package, deleted when the JVM exits, from the example descriptor JSON
 * with the given versions and payload, and wraps it as an OsDescriptorFile.
 */
fun packageFile(versionShort: Int = 0x0100, minVersionShort: Int = 0x0100, counterVersion: Int = 1, payload: ByteArray = byteArrayOf()) =
    OsDescriptorFile(
        writeOsPackage(
            Files.createTempFile("os", ".pkg").also { it.toFile().deleteOnExit() },
            exampleDescriptorJson(versionShort, minVersionShort, counterVersion),
            payload,
        )
    )

/**
 * Defaults describe a matching example device: example vendor and product ids, serial SN-1, the
 * counter block and the vendor interface.
 */
fun simulatedDevice(
    bcdDevice: Int = 0x0100,
    serialNumber: String = "SN-1",
    blockIds: Set<Int> = setOf(COUNTER_BLOCK_ID),
    hasVendorInterface: Boolean = true,
    productId: Int = EXAMPLE_PRODUCT_ID,
) = SimulatedOsDevice(EXAMPLE_VENDOR_ID, productId, bcdDevice, serialNumber, blockIds, hasVendorInterface)

/**
 * Runs the suspend block on the calling thread and throws a TimeoutCancellationException if it is
 * not done within 5 seconds, so a condition that never holds fails the test instead of hanging it.
 */
fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(5.seconds) { block() } }

class Simulation(files: List<OsDescriptorFile> = listOf(packageFile()), removeScheduleDuration: Duration = 10.seconds) {
    val engine = SimulatedUsbEngine()
    /**
     * The registry is started here, before any device is attached.
     */
    val registry = ExampleRegistry(files, engine, removeScheduleDuration).also { it.start() }

    /** Attaches the device and waits for the product the registry mounts it on. */
    fun attach(device: SimulatedOsDevice): ExampleProduct {
        engine.attach(device)
        return await {
            // first waits for any product mounted on the device; single then throws if more than
            // one product has it mounted.
            registry.products.first { products -> products.any { it.mountedDevice().value == device } }
                .single { it.mountedDevice().value == device }
        }
    }
}
