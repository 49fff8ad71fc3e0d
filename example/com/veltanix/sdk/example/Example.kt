/*
 * A caller of the library, run on the simulated device from stubs/: a product with one block (which
 * is also its helper) and the vendor-specific module, a registry, and an OS package file written
 * for the device. main attaches the device, sets the counter, reads it back and reads the responder
 * status. Run it with the README's example command.
 */
package com.veltanix.sdk.example

import com.veltanix.sdk.product.os.block.OsBlock
import com.veltanix.sdk.product.os.block.OsBlockCommand
import com.veltanix.sdk.product.os.block.OsBlockDescriptor
import com.veltanix.sdk.product.os.block.OsBlockHelper
import com.veltanix.sdk.product.os.block.OsExecutor
import com.veltanix.sdk.product.os.modules.OsVendorSpecModule
import com.veltanix.sdk.product.os.product.OsDescriptor
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import com.veltanix.sdk.product.os.product.OsProductImpl
import com.veltanix.sdk.product.os.product.OsProductRegistry
import com.veltanix.sdk.product.os.product.OsProductVersionDescriptorHeader
import com.veltanix.sdk.stubs.SimulatedOsDevice
import com.veltanix.sdk.stubs.SimulatedUsbEngine
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable

/**
 * Sent as seven bytes with the fields in declaration order: four for value, two for step, one for
 * running. Counter(42, 2, true) reaches the device as 00 00 00 2A 00 02 01.
 */
@Serializable
data class Counter(val value: Int, val step: Short, val running: Boolean)

/**
 * The block descriptor is looked up under NAME, which is the key of the "counter" entry in
 * exampleDescriptorJson's blocks. ExampleProduct registers this one object both as its block and
 * as its helper.
 */
class CounterBlock(descriptor: OsDescriptor) : OsBlock(OsBlockDescriptor.fromDescriptor(descriptor, NAME)), OsBlockHelper {
    /**
     * didMount sets it true and didUnmount sets it false; Volatile makes each write visible to
     * readers on other threads.
     */
    @Volatile var mounted = false
        private set

    override fun didMount() {
        mounted = true
    }

    override fun didUnmount() {
        mounted = false
    }

    /**
     * The block check runs before anything is sent. A disabled block or a block version that is
     * too low throws IllegalStateException instead of returning a failed Result.
     */
    fun setCounter(executor: OsExecutor, counter: Counter) = set(executor, SET_COUNTER, counter)

    /**
     * The type arguments are spelled out because no argument names Counter.
     */
    fun getCounter(executor: OsExecutor) = get<Counter, OsExecutor>(executor, GET_COUNTER)

    /** Needs block version 2; sends no payload. */
    fun resetCounter(executor: OsExecutor) = set<Counter, OsExecutor>(executor, RESET_COUNTER, null)

    /**
     * Takes no executor: the product is given later, to execute.
     */
    fun setCounterOperation(counter: Counter) = setOperation<Counter, ExampleProduct>(SET_COUNTER, counter)

    /**
     * A successful run stores the Counter it read in the run's context under
     * ContextKey("counter.getCounter"), which is the block name and the command name joined by a
     * dot.
     */
    fun getCounterOperation() = getOperation<Counter, ExampleProduct>(GET_COUNTER)

    /**
     * Each command id is packed with the block id into one short, with the command in the high
     * byte. With block 5, GET_COUNTER becomes 0x0205.
     */
    companion object {
        const val NAME = "counter"
        val SET_COUNTER = OsBlockCommand("setCounter", 1)
        val GET_COUNTER = OsBlockCommand("getCounter", 2)
        // exampleDescriptorJson gives the counter block version 1 by default, so
        // supports(RESET_COUNTER) is false unless counterVersion is 2 or more.
        val RESET_COUNTER = OsBlockCommand("resetCounter", 3, requiredVersion = 2)
    }
}

class ExampleProduct(descriptor: OsDescriptor, engine: UsbDeviceEngine) : OsProductImpl(descriptor, engine) {
    val counterBlock = CounterBlock(descriptor)
    val vendorSpecModule = OsVendorSpecModule()

    /**
     * Both properties are already set here, since Kotlin runs property initialisers and init
     * blocks in declaration order.
     */
    init {
        registerBlock(counterBlock)
        registerHelper(counterBlock)
        register(vendorSpecModule)
    }
}

class ExampleRegistry(
    osDescriptorFiles: List<OsDescriptorFile>,
    engine: UsbDeviceEngine,
    removeScheduleDuration: Duration = 10.seconds,
) : OsProductRegistry<ExampleProduct>(osDescriptorFiles, engine, removeScheduleDuration) {
    override fun createNewOsProduct(usbDevice: UsbDevice, osDescriptor: OsDescriptor, engine: UsbDeviceEngine) =
        ExampleProduct(osDescriptor, engine)
}

/**
 * Written into the package JSON as lowercase hex with no prefix ("cafe").
 * DeviceIdentityStr.matches parses it back with toInt(16) to compare it with the device
 * descriptor.
 */
const val EXAMPLE_VENDOR_ID = 0xCAFE
const val EXAMPLE_PRODUCT_ID = 0x4001
const val COUNTER_BLOCK_ID = 5

/** The descriptor JSON of an OS package for the example device; versions in bcdDevice form. */
fun exampleDescriptorJson(versionShort: Int, minVersionShort: Int = 0x0100, counterVersion: Int = 1) = """
    {
      "versionDescriptor": {
        "version_short": $versionShort,
        "minVersion": {"major": ${minVersionShort shr 8}, "minor": ${(minVersionShort shr 4) and 0xF}, "patch": ${minVersionShort and 0xF}},
        "size": 4,
        "notes": "Counter firmware"
      },
      "productDescriptor": {
        "identities": [{"vendorId": "${EXAMPLE_VENDOR_ID.toString(16)}", "productId": "${EXAMPLE_PRODUCT_ID.toString(16)}"}],
        "blocks": {"counter": {"name": "counter", "identifier": $COUNTER_BLOCK_ID, "version": $counterVersion}},
        "drivers": {}
      }
    }
""".trimIndent()

/** Writes an OS package file: the 64-byte header, the descriptor JSON, then the payload. */
fun writeOsPackage(path: Path, descriptorJson: String, payload: ByteArray): Path {
    // toByteArray encodes UTF-8, so the length fields count bytes, not characters.
    val json = descriptorJson.toByteArray()
    // allocate zero-fills the buffer, so every header byte past the fields stays 0. The fields are
    // little-endian Ints: the magic, the JSON length, the payload offset, then the payload length.
    // The payload offset is HEADER_SIZE plus the JSON length, so with n JSON bytes the payload
    // starts at HEADER_SIZE + n.
    val header = ByteBuffer.allocate(OsProductVersionDescriptorHeader.HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(OsProductVersionDescriptorHeader.MAGIC_NUMBER)
        .putInt(json.size)
        .putInt(OsProductVersionDescriptorHeader.HEADER_SIZE + json.size)
        .putInt(payload.size)
        .put(0)
    // array() returns the whole backing array whatever the buffer's position, so the full header
    // is written.
    return Files.write(path, header.array() + json + payload)
}

fun main() = runBlocking {
    val engine = SimulatedUsbEngine()
    // Version 0x0100 reads as 1.0.0.
    val packageFile = writeOsPackage(
        Files.createTempFile("counter-1.0.0", ".pkg"),
        exampleDescriptorJson(0x0100),
        byteArrayOf(0x7F, 0x45, 0x4C, 0x46),
    )
    val registry = ExampleRegistry(listOf(OsDescriptorFile(packageFile)), engine)
    registry.start()

    // bcdDevice 0x0100 equals the package version, and the block set holds COUNTER_BLOCK_ID.
    engine.attach(SimulatedOsDevice(EXAMPLE_VENDOR_ID, EXAMPLE_PRODUCT_ID, 0x0100, "SN-0001", setOf(COUNTER_BLOCK_ID)))
    // products starts as an empty list, and first waits for a non-empty one. single throws if that
    // list holds more than one product, and withTimeout throws if none arrives within five
    // seconds.
    val product = withTimeout(5.seconds) { registry.products.first { it.isNotEmpty() }.single() }
    println("Mounted product for serial ${product.lockedSerialNumber}")

    val counter = Counter(value = 42, step = 2, running = true)
    // The product itself is the executor, and getOrThrow turns a failed Result into an exception.
    product.counterBlock.setCounter(product, counter).getOrThrow()
    println("Set counter: $counter")
    println("Read back:   ${product.counterBlock.getCounter(product).getOrThrow()}")
    println("Responder status: ${product.osResponderModule().getStatusOperation<ExampleProduct>().execute(product).getOrThrow()}")
    Files.delete(packageFile)
}
