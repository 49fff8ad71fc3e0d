/*
 * Parses the start of a package file. It checks the magic value, then reads the sizes and offset
 * of the JSON and binary sections and a compression flag.
 */
package com.veltanix.sdk.product.os.product

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class OsProductVersionDescriptorHeader(
    val magic: Int,
    val jsonSize: Int,
    val binaryOffset: Int,
    val binarySize: Int,
    val compressionFlag: Boolean
) {
    companion object {
        const val MAGIC_NUMBER = 0x50485345
        const val HEADER_SIZE = 64

        /**
         * Reads five fields in little-endian order: four 4-byte ints, then one byte. That is 17
         * bytes, fewer than HEADER_SIZE. A flag byte of 1 gives true, and any other value, such as
         * 2, gives false.
         */
        fun fromBytes(bytes: ByteArray): OsProductVersionDescriptorHeader {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = buffer.int
            if (magic != MAGIC_NUMBER) {
                throw IllegalArgumentException("Invalid Phase Package Magic: ${magic.toString(16)}")
            }
            return OsProductVersionDescriptorHeader(
                magic = magic,
                jsonSize = buffer.int,
                binaryOffset = buffer.int,
                binarySize = buffer.int,
                compressionFlag = buffer.get().toInt() == 1
            )
        }
    }
}
