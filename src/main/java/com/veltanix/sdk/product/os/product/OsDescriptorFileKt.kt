/*
 * Picks a matching descriptor file for a device and the newest update that device may install.
 */
@file:JvmName("OsDescriptorFileKt")

package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.common.Version
import com.veltanix.sdk.usb.core.UsbDevice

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
