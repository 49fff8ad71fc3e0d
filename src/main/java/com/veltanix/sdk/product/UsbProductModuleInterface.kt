/*
 * A part of a product that works on its opened device. The product sets openedDeviceFlow when it
 * registers the module and calls onMount after each mount. The runners hand the opened device to a
 * block and return the block's Result, or a failure when no device is open.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationContext
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

interface UsbProductModuleInterface {
    var openedDeviceFlow: StateFlow<UsbOpenedDevice?>

    fun onMount(usbDevice: UsbDevice) {}

    fun <T> withOpenedDevice(block: UsbOpenedDevice.() -> Result<T>): Result<T> =
        openedDeviceFlow.value?.block() ?: Result.failure(IllegalStateException("No opened device"))

    /** Runs a suspending block to its end on the calling thread. */
    fun <T> withOpenedDeviceBlocking(block: suspend UsbOpenedDevice.() -> Result<T>): Result<T> =
        withOpenedDevice { runBlocking { block(this@withOpenedDevice) } }

    fun <E, O> withOpenedDeviceOperation(
        name: String,
        block: UsbOpenedDevice.(E, OperationContext) -> Result<O>,
    ): Operation<E, O> = BaseOperation(ContextKey(name)) { executor, context ->
        withOpenedDevice { block(executor, context) }
    }
}
