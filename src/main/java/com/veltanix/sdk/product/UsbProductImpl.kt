/*
 * Base of a product bound to one USB device at a time. Its registered modules share one flow of the
 * opened device. mount opens the device through the engine, hands it to the modules, then calls
 * their onMount; the first mount locks the product to the device's serial number. unmount closes
 * the device and empties the flows.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

abstract class UsbProductImpl(private val engine: UsbDeviceEngine) : UsbProduct {

    private val modules = mutableListOf<UsbProductModuleInterface>()
    private val openedDeviceState = MutableStateFlow<UsbOpenedDevice?>(null)
    private val mountedDeviceState = MutableStateFlow<UsbDevice?>(null)

    var lockedSerialNumber: String? = null
        private set

    protected fun register(module: UsbProductModuleInterface) {
        module.openedDeviceFlow = openedDeviceState
        modules.add(module)
    }

    override fun mountedDevice(): StateFlow<UsbDevice?> = mountedDeviceState

    override fun mount(usbDevice: UsbDevice) {
        lockedSerialNumber = lockedSerialNumber ?: usbDevice.serialNumber()
        openedDeviceState.value = engine.open(usbDevice)
        for (module in modules) {
            module.onMount(usbDevice)
        }
        // Shown last, so whoever sees the device mounted finds its modules ready.
        mountedDeviceState.value = usbDevice
    }

    override fun unmount(usbDevice: UsbDevice) {
        openedDeviceState.value?.close()
        openedDeviceState.value = null
        mountedDeviceState.value = null
    }
}
