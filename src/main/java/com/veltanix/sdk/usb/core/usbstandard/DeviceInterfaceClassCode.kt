/*
 * USB interface class codes, as bInterfaceClass reports them.
 */
package com.veltanix.sdk.usb.core.usbstandard

enum class DeviceInterfaceClassCode(val value: Int) {
    CLASS_VENDOR_SPEC(0xFF),
}
