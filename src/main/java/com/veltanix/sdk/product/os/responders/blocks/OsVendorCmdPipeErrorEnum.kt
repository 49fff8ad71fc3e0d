/*
 * Maps signed byte codes to named pipe outcomes, with zero for success and negative values for
 * failures. The nested serializer reads one byte and looks up the constant with that code.
 */
package com.veltanix.sdk.product.os.responders.blocks

import com.veltanix.sdk.usb.core.serializer.cEnum.ByteCEnum
import com.veltanix.sdk.usb.core.serializer.cEnum.CEnum
import com.veltanix.sdk.usb.core.serializer.cEnum.EnumSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder

@Serializable(with = OsVendorCmdPipeErrorEnum.Serializer::class)
enum class OsVendorCmdPipeErrorEnum(override val code: Byte) : ByteCEnum {
    PIPE_ERROR_STATUS_SUCCESS(0x00),
    PIPE_ERROR_TRANSFER_FAILURE(-1),
    PIPE_ERROR_STATUS_NOT_OPENED(-2),
    PIPE_ERROR_STATUS_BUFFER_OVERFLOW(-3),
    PIPE_ERROR_STATUS_PIPE_OVERFLOW(-4),
    PIPE_ERROR_STATUS_PIPE_UNDERFLOW(-5),
    PIPE_ERROR_STATUS_CONTENT_MATCH(-6);

    object Serializer : EnumSerializer() {

        override fun deserialize(decoder: Decoder): CEnum<*> {
            val b = decoder.decodeByte()
            // The code-to-constant map is built again on every decode.
            val map = values().filterIsInstance<ByteCEnum>().associateBy { it.code }
            // A byte with no matching constant, such as 1 or -7, gives a null lookup, so !! throws
            // NullPointerException.
            return map[b]!!
        }
    }
}
