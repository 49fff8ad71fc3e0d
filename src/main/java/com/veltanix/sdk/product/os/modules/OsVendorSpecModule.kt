/*
 * On mount, finds the device's single vendor-specific interface, claims it on the opened device if
 * one exists, and keeps its first IN and OUT endpoints. The bulk methods run through
 * withOpenedDevice. They fail with IllegalStateException when the needed endpoint is missing, and
 * they derive a timeout from the buffer size unless the caller gives one for OUT. Endpoints are
 * only set in onMount, so it must run before any transfer.
 */
package com.veltanix.sdk.product.os.modules

import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.usbstandard.DeviceInterfaceClassCode
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.StateFlow

class OsVendorSpecModule : UsbProductModuleInterface {

  override lateinit var openedDeviceFlow: StateFlow<UsbOpenedDevice?>

  private var vendorSpecIn: UsbEndpointDescriptor? = null
  private var vendorSpecOut: UsbEndpointDescriptor? = null

  override fun onMount(usbDevice: UsbDevice) {
    // singleOrNull yields null for both zero and several vendor interfaces, so either case clears
    // the endpoints and skips claiming.
    val vendorDeviceInterface = usbDevice.interfaces().filter {
      it.bInterfaceClass() == DeviceInterfaceClassCode.CLASS_VENDOR_SPEC.value
    }.singleOrNull()
      ?: run {
        vendorSpecIn = null
        vendorSpecOut = null
        return
      }

    openedDeviceFlow.value?.claimInterface(vendorDeviceInterface)

    // vendorSpecIn/Out are the bulk endpoints for receiving/sending data
    vendorSpecIn = vendorDeviceInterface.endpoints().firstOrNull { it.isIn() }
    vendorSpecOut = vendorDeviceInterface.endpoints().firstOrNull { !it.isIn() }
  }

  /**
   * Calculate appropriate timeout based on data size
   */
  private fun timeoutForDataTransfer(data: ByteBuffer): Long {
    // Multiplying before the division keeps small buffers from truncating to 0; a 500,000-byte
    // buffer gives 800*100 = 80000.
    val timeout = ((data.limit()+1L)*2*8 * 1200/(12_000_000))*100 // 12 Mbaud; 100x safety factor

    return if (timeout < 100) {
      100
    } else {
      timeout
    }
  }

  /**
   * Publically exposed access to bulk transfer data in
   */
  fun bulkTransferIn(data: ByteBuffer) = withOpenedDevice {
    vendorSpecIn?.let {
      bulkTransfer(it, data, timeoutForDataTransfer(data)).toIntResult()
    } ?: Result.failure(IllegalStateException("No vendor spec in endpoint found"))
  }

  /**
   * Publically exposed access to bulk transfer data out
   */
  fun bulkTransferOut(data: ByteBuffer, timeoutMs: Long? = null) = withOpenedDevice {
    vendorSpecOut?.let {
      bulkTransfer(it, data, timeoutMs ?: timeoutForDataTransfer(data)).toIntResult()
    } ?: Result.failure(IllegalStateException("No vendor spec out endpoint found"))
  }
}
