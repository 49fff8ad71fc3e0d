/*
 * Follows the engine's attached devices once started. An attached device goes to the first product
 * that should mount it, else to a new product from createNewProduct (none when that returns null).
 * A detached device unmounts its product, which is dropped after removeScheduleDuration unless a
 * device mounts it again before. start is separate from construction, so a subclass's own fields
 * are set before any device arrives.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

abstract class UsbProductRegistry<T : UsbProduct>(
    val usbDeviceEngine: UsbDeviceEngine,
    private val removeScheduleDuration: Duration,
) {
    // One thread takes every change in turn, so the products and pending removals need no lock.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private val pendingRemovals = mutableMapOf<T, Job>()
    private val productsState = MutableStateFlow<List<T>>(emptyList())
    val products: StateFlow<List<T>> = productsState

    fun start() {
        scope.launch {
            var known = emptyList<UsbDevice>()
            usbDeviceEngine.attachedDevices.collect { devices ->
                (known - devices.toSet()).forEach { detach(it) }
                (devices - known.toSet()).forEach { attach(it) }
                known = devices
            }
        }
    }

    open fun updateAndMountProduct(product: T, usbDevice: UsbDevice) {
        product.mount(usbDevice)
    }

    abstract fun createNewProduct(usbDevice: UsbDevice): T?

    private fun attach(usbDevice: UsbDevice) {
        val product = products.value.firstOrNull { it.shouldMount(usbDevice) }
        if (product != null) {
            pendingRemovals.remove(product)?.cancel()
            updateAndMountProduct(product, usbDevice)
            return
        }
        createNewProduct(usbDevice)?.let {
            it.mount(usbDevice)
            productsState.value += it
        }
    }

    private fun detach(usbDevice: UsbDevice) {
        val product = products.value.firstOrNull { it.mountedDevice().value == usbDevice } ?: return
        product.unmount(usbDevice)
        pendingRemovals[product] = scope.launch {
            delay(removeScheduleDuration)
            pendingRemovals.remove(product)
            productsState.value -= product
        }
    }
}
