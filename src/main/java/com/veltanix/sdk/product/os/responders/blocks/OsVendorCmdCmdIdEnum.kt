/*
 * Numbers the OS vendor command IDs and decodes them from the raw integer code read off the wire.
 */
package com.veltanix.sdk.product.os.responders.blocks

import com.veltanix.sdk.usb.core.serializer.cEnum.CEnum
import com.veltanix.sdk.usb.core.serializer.cEnum.EnumSerializer
import com.veltanix.sdk.usb.core.serializer.cEnum.IntCEnum
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder

@Serializable(with = OsVendorCmdCmdIdEnum.Serializer::class)
enum class OsVendorCmdCmdIdEnum(override val code: Int): IntCEnum {

    GET_STATUS_CMD_ID(0),
    GET_PIPE_STATUS_CMD_ID(1),
    SET_HARD_RESET_CMD_ID(2),
    SET_CLEAR_STATUS_CMD_ID(3),

    /**
     * Equals the number of real command IDs, one past the last; decoding code 4 also yields this
     * entry.
     */
    OS_VENDOR_CMD_COUNT(4);

    object Serializer : EnumSerializer() {
        override fun deserialize(decoder: Decoder): CEnum<*> {
            // Rebuilds the code-to-entry map on every call; a code with no entry makes the lookup
            // null and the !! throws.
            return values().filterIsInstance<IntCEnum>().associateBy { it.code }[decoder.decodeInt()]!!
        }
    }
}
