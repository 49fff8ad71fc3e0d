/*
 * The platform's USB access: the devices attached right now, updated as they come and go, and the
 * opening of one of them.
 */
package com.veltanix.sdk.usb.core

import kotlinx.coroutines.flow.StateFlow

interface UsbDeviceEngine {
    val attachedDevices: StateFlow<List<UsbDevice>>

    fun open(usbDevice: UsbDevice): UsbOpenedDevice
}
