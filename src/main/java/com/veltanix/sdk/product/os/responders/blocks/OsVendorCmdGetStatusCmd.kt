/*
 * Holds a vendor status reply: a numeric error code, a busy flag and three further unsigned bytes,
 * all zero or false by default.
 */
package com.veltanix.sdk.product.os.responders.blocks

import kotlinx.serialization.Serializable

@Serializable
data class OsVendorCmdGetStatusCmd(
    var error: Int = 0,
    var isBusy: Boolean = false,
    var padding1: UByte = 0u,
    var padding2: UByte = 0u,
    var padding3: UByte = 0u,
) {
}
