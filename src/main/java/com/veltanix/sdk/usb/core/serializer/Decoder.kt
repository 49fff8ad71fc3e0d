/*
 * Reads a serializable value from the fixed binary layout Encoder writes: fields in declaration
 * order, big-endian as DataInput reads them, a Boolean as one byte that is true when not zero.
 */
package com.veltanix.sdk.usb.core.serializer

import java.io.DataInputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@OptIn(ExperimentalSerializationApi::class)
class Decoder(private val input: DataInputStream) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    // The layout holds no field names, so every structure is read field by field in order and
    // decodeElementIndex is never asked.
    override fun decodeSequentially(): Boolean = true

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int = CompositeDecoder.DECODE_DONE

    override fun decodeBoolean(): Boolean = input.readByte().toInt() != 0

    override fun decodeByte(): Byte = input.readByte()

    override fun decodeShort(): Short = input.readShort()

    override fun decodeInt(): Int = input.readInt()
}
