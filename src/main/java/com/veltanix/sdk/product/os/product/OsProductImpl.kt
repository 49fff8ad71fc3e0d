/*
 * An abstract USB product that binds to one device and keeps its blocks and helpers in step with
 * it. It registers the responder and DFU modules with the base product when constructed. It mounts
 * only a device that matches the current descriptor and carries the locked serial number. Mount
 * and unmount events are passed on to the registered helpers. Descriptor changes are passed on to
 * the registered blocks, and command calls go to the responder module.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.dfu.DfuModule
import com.veltanix.sdk.product.dfu.DfuProduct
import com.veltanix.sdk.product.os.block.OsBlock
import com.veltanix.sdk.product.os.block.OsBlockHelper
import com.veltanix.sdk.product.os.block.OsExecutor
import com.veltanix.sdk.product.os.modules.OsResponderModule
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import java.nio.ByteBuffer
import kotlin.time.Duration

abstract class OsProductImpl(
    initialDescriptor: OsDescriptor,
    engine: UsbDeviceEngine,
    val osResponderModule: OsResponderModule = OsResponderModule(),
    private val dfuModule: DfuModule = DfuModule()
): UsbProductImpl(engine), DfuProduct, OsExecutor, OsProduct {

    protected val blocks = mutableListOf<OsBlock>()
    protected val helpers = mutableListOf<OsBlockHelper>()

    protected var currentDescriptor = initialDescriptor

    init{
        register(osResponderModule)
        register(dfuModule)
    }

    override fun dfuModule() = dfuModule

    /**
     * A descriptor match alone is not enough. A device with any other serial number returns false,
     * so the product stays tied to one physical unit.
     */
    override fun shouldMount(usbDevice: UsbDevice): Boolean {
        if(currentDescriptor.matches(usbDevice)) {
            return usbDevice.serialNumber() == lockedSerialNumber
        }
        return false
    }

    /**
     * The superclass mount runs first, so each helper's didMount is called with the device already
     * mounted.
     */
    override fun mount(usbDevice: UsbDevice) {
        super.mount(usbDevice)
        for(helper in helpers) {
            helper.didMount()
        }
    }

    override fun unmount(usbDevice: UsbDevice) {
        super.unmount(usbDevice)
        for(helper in helpers) {
            helper.didUnmount()
        }
    }

    override fun osResponderModule(): OsResponderModule {
        return osResponderModule
    }

    /**
     * The descriptor is stored first, then pushed to the blocks registered so far. registerBlock
     * does not send the current descriptor, so a block added later gets only the descriptors that
     * follow.
     */
    override fun updateDescriptor(descriptor: OsDescriptor) {
        currentDescriptor = descriptor
        for(block in blocks) {
            block.updateDescriptor(descriptor.productDescriptor)
        }
    }

    fun registerBlock(block: OsBlock) {
        blocks.add(block)
    }

    fun registerHelper(helper: OsBlockHelper){
        helpers.add(helper)
    }

    /**
     * Both command methods pass their arguments straight to the responder module and return its
     * result unchanged.
     */
    override fun setCmd(id: Short, input: ByteBuffer, timeout: Duration): Result<Unit> {
        return osResponderModule.setCmd(id, input, timeout)
    }

    override fun getCmd(id: Short, timeout: Duration): Result<ByteBuffer> {
        return osResponderModule.getCmd(id, timeout)
    }
}
