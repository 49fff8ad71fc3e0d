/*
 * Reading an OS package file, and choosing a device's best match and next update.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.example.COUNTER_BLOCK_ID
import com.veltanix.sdk.product.common.Version
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import com.veltanix.sdk.product.os.product.findBestMatch
import com.veltanix.sdk.product.os.product.findNextUpdate
import java.io.RandomAccessFile
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OsPackageTest {

    @Test
    fun `reads the header, the JSON descriptor and the payload of a package file`() {
        // versionShort 0x0123 splits into major 1, minor 2 and patch 3. minVersion keeps its
        // default 0x0100, which is 1.0.0.
        val file = packageFile(versionShort = 0x0123, counterVersion = 2, payload = byteArrayOf(1, 2, 3))

        assertEquals(Version(1, 2, 3), file.version)
        assertEquals(Version(1, 0, 0), file.osVersionDescriptor.minVersion)
        assertEquals(COUNTER_BLOCK_ID, file.osProductDescriptor.blocks.getValue("counter").id)
        assertContentEquals(byteArrayOf(1, 2, 3), file.binaryFile.readBytes())
        assertTrue(file.matches(simulatedDevice()))
    }

    @Test
    fun `rejects a file without the package magic`() {
        val path = packageFile().filePath
        // Overwrites the first byte of the file, which is the first byte of the magic field.
        RandomAccessFile(path.toFile(), "rw").use { it.write(0) }

        assertFailsWith<IllegalArgumentException> { OsDescriptorFile(path) }
    }

    @Test
    fun `best match is the newest file not above the device, next update the newest the device may install`() {
        // The files are versions 1.0.0, 1.1.0 and 2.0.0, plus 3.0.0, which only installs on a
        // device at 2.0.0 or above.
        val files = listOf(packageFile(0x0100), packageFile(0x0110), packageFile(0x0200), packageFile(0x0300, minVersionShort = 0x0200))

        // 0x0120 is device version 1.2.0. The newest file not above it is 1.1.0.
        assertEquals(Version(1, 1, 0), files.findBestMatch(simulatedDevice(bcdDevice = 0x0120))?.version)
        // At 0.5.0 no file is at or below the device, and the result is the newest file, 3.0.0.
        assertEquals(Version(3, 0, 0), files.findBestMatch(simulatedDevice(bcdDevice = 0x0050))?.version)
        // No file's identity lists product 0x9999, so there is no match at all.
        assertNull(files.findBestMatch(simulatedDevice(productId = 0x9999)))
        // From 1.2.0, version 3.0.0 would need 2.0.0 first, so the next update is 2.0.0.
        assertEquals(Version(2, 0, 0), files.findNextUpdate(simulatedDevice(bcdDevice = 0x0120))?.version)
        assertEquals(Version(3, 0, 0), files.findNextUpdate(simulatedDevice(bcdDevice = 0x0200))?.version)
        // No file is newer than 3.0.0.
        assertNull(files.findNextUpdate(simulatedDevice(bcdDevice = 0x0300)))

        val simulation = Simulation(files)
        val device = simulatedDevice(bcdDevice = 0x0200)
        val product = simulation.attach(device)
        assertEquals(Version(3, 0, 0), simulation.registry.findNextUpdate(product)?.version)
        simulation.engine.detach(device)
        // Waits until the detach has unmounted the product. The registry then reports no update
        // for a product with no mounted device.
        await { product.mountedDevice().first { it == null } }
        assertNull(simulation.registry.findNextUpdate(product))
    }
}
