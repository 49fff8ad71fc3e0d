/*
 * Reads a file laid out as a 64-byte header, a JSON descriptor and a binary payload. The header is
 * parsed eagerly at construction. The JSON is decoded only on first access to osDescriptor, which
 * every version, identity and matching accessor reads through. The payload is located by the
 * header's binary offset.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.common.Version
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.types.DeviceIdentityStr

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.Json

class OsDescriptorFile(val filePath: Path) {
    /**
     * Parsed once in init; supplies the JSON length and binary offset used by the lazy members.
     */
    private val header: OsProductVersionDescriptorHeader
    init {
        if (!Files.exists(filePath)) {
            throw IllegalArgumentException("File not found: $filePath")
        }
        // The file starts with a fixed 64-byte header
        val headerBytes = Files.newInputStream(filePath).use { it.readNBytes(OsProductVersionDescriptorHeader.HEADER_SIZE) }
        header = OsProductVersionDescriptorHeader.fromBytes(headerBytes)
    }

    /**
     * Decoded only once on success; a missing file, short read or bad JSON throws from whichever
     * accessor first touches it.
     */
    val osDescriptor: OsDescriptor by lazy {
        if (!Files.exists(filePath)) {
            throw IllegalArgumentException("File not found: $filePath")
        }
        val jsonBytes = ByteArray(header.jsonSize)
        Files.newInputStream(filePath).use {
            // The JSON descriptor follows directly after the header
            it.skip(OsProductVersionDescriptorHeader.HEADER_SIZE.toLong())
            val read = it.read(jsonBytes)
            if (read != header.jsonSize) {
                throw IllegalStateException("Unexpected EOF reading descriptor")
            }
        }
        val jsonString = String(jsonBytes, Charsets.UTF_8)
        Json.decodeFromString(jsonString)
    }
    val osVersionDescriptor: OsVersionDescriptor
        get() = osDescriptor.versionDescriptor
    val version: Version get() = osVersionDescriptor.version
    val versionShort: Short get() = osVersionDescriptor.versionShort.toShort()
    val osProductDescriptor: OsProductDescriptor
        get() = osDescriptor.productDescriptor
    val identities: List<DeviceIdentityStr> get() = osProductDescriptor.identities
    /**
     * Created on first use, pointing at the header's binary offset inside the same file.
     */
    val binaryFile: BinaryFile by lazy {
        BinaryFile(filePath, header.binaryOffset)
    }

    fun matches(usbDevice: UsbDevice): Boolean {
        return identities.any { it.matches(usbDevice.descriptor()) }
    }
}

/*
 * Picks a matching descriptor file for a device and the newest update that device may install.
 */
fun List<OsDescriptorFile>.findBestMatch(usbDevice: UsbDevice): OsDescriptorFile? {
    val deviceVersion = usbDevice.descriptor().bcdDevice()
    val sortedMatches = this.filter { it.matches(usbDevice) }.sortedBy { it.versionShort }
    // Takes the newest file not above the device version, else the newest match; files 1, 3 and 5
    // with device 4 give 3, and with device 0 give 5.
    return sortedMatches.filter { it.versionShort <= deviceVersion }.maxByOrNull { it.versionShort }
        ?: sortedMatches.lastOrNull()
}

fun List<OsDescriptorFile>.findNextUpdate(usbDevice: UsbDevice): OsDescriptorFile? {
    val deviceVersion = Version.fromShort(usbDevice.descriptor().bcdDevice())
    // Keeps only files newer than the device whose minVersion the device already meets.
    return this.filter {
        it.matches(usbDevice) &&
        it.version > deviceVersion &&
        deviceVersion >= it.osVersionDescriptor.minVersion
    }.maxByOrNull { it.version }
}
