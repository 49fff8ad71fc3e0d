/*
 * Serializable hard-reset command payload holding one unsigned byte that defaults to zero.
 */
package com.veltanix.sdk.product.os.responders.blocks

import kotlinx.serialization.Serializable

@Serializable
data class OsVendorCmdSetHardResetCmd(var dummyByte:UByte = 0u)
