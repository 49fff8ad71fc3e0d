/*
 * Writes a serializable value in a fixed binary layout: fields in declaration order with no names
 * or lengths, big-endian as DataOutput writes them, a Boolean as one byte. Unsigned fields arrive
 * through inline encoding as their signed counterparts.
 */
package com.veltanix.sdk.usb.core.serializer

import java.io.DataOutputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@OptIn(ExperimentalSerializationApi::class)
class Encoder(private val output: DataOutputStream) : AbstractEncoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    override fun encodeBoolean(value: Boolean) = output.writeByte(if (value) 1 else 0)

    override fun encodeByte(value: Byte) = output.writeByte(value.toInt())

    override fun encodeShort(value: Short) = output.writeShort(value.toInt())

    override fun encodeInt(value: Int) = output.writeInt(value)
}
