/*
 * A USB product running the OS responder: its descriptor can be replaced and it exposes its
 * responder module.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.os.modules.OsResponderModule

interface OsProduct : UsbProduct {
    fun updateDescriptor(descriptor: OsDescriptor)

    fun osResponderModule(): OsResponderModule
}
