/*
 * Stand-in for the platform's USB stack, which is not here: keeps the list of attached simulated
 * devices and opens them. Used by the example and the tests; the library never refers to it.
 */
package com.veltanix.sdk.stubs

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SimulatedUsbEngine : UsbDeviceEngine {
    private val devices = MutableStateFlow<List<UsbDevice>>(emptyList())
    override val attachedDevices: StateFlow<List<UsbDevice>> = devices

    fun attach(device: SimulatedOsDevice) {
        devices.value += device
    }

    fun detach(device: SimulatedOsDevice) {
        devices.value -= device
    }

    override fun open(usbDevice: UsbDevice): UsbOpenedDevice = (usbDevice as SimulatedOsDevice).Opened(this)
}
