/*
 * Holds a pipe status reply as a serializable record; every field except the status and error
 * enums defaults to zero.
 */
package com.veltanix.sdk.product.os.responders.blocks

import kotlinx.serialization.Serializable

@Serializable
data class OsVendorCmdGetPipeStatusCmd(
    var status: OsVendorCmdPipeStatusEnum,
    var error: OsVendorCmdPipeErrorEnum,
    var features: UByte = 0u,
    var padding2: UByte = 0u,
    var written: UInt = 0u,
    var remaining: UInt = 0u,
) {
    /**
     * The empty companion gives extension functions a place to attach to the type itself.
     */
    companion object
}
