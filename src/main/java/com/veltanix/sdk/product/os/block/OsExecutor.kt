/*
 * Reads and writes commands keyed by a Short id, each bounded by a timeout; getCmd returns the
 * response bytes and both report failure through Result.
 */
package com.veltanix.sdk.product.os.block

import java.nio.ByteBuffer
import kotlin.time.Duration

/**
 * Command interface for reading and writing OS commands.
 */
interface OsExecutor {
    fun getCmd(id: Short, timeout: Duration): Result<ByteBuffer>

    fun setCmd(
        id: Short,
        input: ByteBuffer,
        timeout: Duration
    ): Result<Unit>
}
