/*
 * The payload of a package file: its bytes from offset to the end of the file.
 */
package com.veltanix.sdk.product.common

import java.nio.file.Files
import java.nio.file.Path

class BinaryFile(val path: Path, val offset: Int) {
    fun readBytes(): ByteArray = Files.newInputStream(path).use {
        it.skipNBytes(offset.toLong())
        it.readAllBytes()
    }
}
