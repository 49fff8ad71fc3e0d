/*
 * Names a block command with its id, minimum block version and default timeout, and packs it with
 * a block id.
 */
package com.veltanix.sdk.product.os.block

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class OsBlockCommand(
    val name: String,
    val id: Int,
    val requiredVersion: Int = 0,
    val defaultTimeout: Duration = 100.toDuration(DurationUnit.MILLISECONDS),
) {

    // Command id in the high byte, block id in the low byte
    fun cmdId(blockId: Int): Short {
        // With command id 3 and block id 0x1A5, the result is 0x03A5. A command id above 0x7F
        // gives a negative Short.
        return ((id shl 8) or (blockId and 0x000000FF)).toShort()
    }

}
