/*
 * Names the unsigned byte states a pipe reports, from 0 for PIPE_STATUS_INV through 6 for
 * PIPE_STATUS_CLOSED. The nested serializer decodes one byte and maps it back to its constant.
 */
package com.veltanix.sdk.product.os.responders.blocks

import com.veltanix.sdk.usb.core.serializer.cEnum.CEnum
import com.veltanix.sdk.usb.core.serializer.cEnum.EnumSerializer
import com.veltanix.sdk.usb.core.serializer.cEnum.UByteCEnum
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder

@Serializable(with = OsVendorCmdPipeStatusEnum.Serializer::class)
enum class OsVendorCmdPipeStatusEnum(override val code: UByte) : UByteCEnum {
    PIPE_STATUS_INV(0x00u),
    PIPE_STATUS_CONFIGURED(0x01u),
    PIPE_STATUS_OPENED(0x02u),
    PIPE_STATUS_WAITING(0x03u),
    PIPE_STATUS_WRITING(0x04u),
    PIPE_STATUS_COMPLETED(0x05u),
    PIPE_STATUS_CLOSED(0x06u);

    object Serializer : EnumSerializer() {

        override fun deserialize(decoder: Decoder): CEnum<*> {
            // The signed byte's bits are read as unsigned before lookup, so -1 becomes 255.
            val ub = decoder.decodeByte().toUByte()
            val map = values().filterIsInstance<UByteCEnum>().associateBy { it.code }
            // Codes above 6, such as 7 or 255, have no entry, so !! throws.
            return map[ub]!!
        }
    }
}
