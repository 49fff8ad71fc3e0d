/*
 * The product's DFU module. It only takes part in the product's mounts: no DFU request is sent yet.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.StateFlow

class DfuModule : UsbProductModuleInterface {
    override lateinit var openedDeviceFlow: StateFlow<UsbOpenedDevice?>
}
