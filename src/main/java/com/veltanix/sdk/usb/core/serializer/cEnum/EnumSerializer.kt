/*
 * Base of the CEnum serializers: writes an entry's code in the width of its kind. Each enum's own
 * serializer reads the code back and finds its entry.
 */
package com.veltanix.sdk.usb.core.serializer.cEnum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder

abstract class EnumSerializer : KSerializer<CEnum<*>> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(javaClass.name, PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: CEnum<*>) = when (value) {
        is IntCEnum -> encoder.encodeInt(value.code)
        is ByteCEnum -> encoder.encodeByte(value.code)
        is UByteCEnum -> encoder.encodeByte(value.code.toByte())
    }
}
