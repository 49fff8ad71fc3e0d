/*
 * Sends serialized set commands and decodes get replies for one OS block through an OsExecutor.
 * Each call first checks the block's descriptor, then builds a command id from the command and the
 * block id, and passes the bytes to the executor. The Operation builders wrap these calls under a
 * context key named block.command. updateDescriptor can replace the descriptor later, so checks
 * and ids always use the current one.
 */
package com.veltanix.sdk.product.os.block

import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.os.product.OsProductDescriptor
import com.veltanix.sdk.usb.core.serializer.Decoder
import com.veltanix.sdk.usb.core.serializer.Encoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kotlin.time.Duration
import kotlinx.serialization.serializer

open class OsBlock(protected var descriptor: OsBlockDescriptor) {

    internal fun updateDescriptor(newDescriptor: OsProductDescriptor) {
        // Keeps the existing block name, so fullName keys stay the same after the product
        // descriptor changes.
        descriptor = OsBlockDescriptor.fromDescriptor(newDescriptor, descriptor.name)
    }

    fun fullName(op: String): String {
        return "${descriptor.name}.$op"
    }

    /**
     * Throws IllegalStateException rather than returning false, so set and get fail before any
     * bytes are sent; supports runs the same test as a Boolean.
     */
    fun check(blockCommand: OsBlockCommand) {
        if (!descriptor.enabled()) {
            throw IllegalStateException("Block '${descriptor.name}' is not enable on this device")
        }
        if (descriptor.version < blockCommand.requiredVersion) {
            throw IllegalStateException("Block '${descriptor.name}' (id=${descriptor.id}) version=${descriptor.version} is lower than required ${blockCommand.requiredVersion}")
        }
    }

    fun supports(blockCommand: OsBlockCommand): Boolean {
        return this.descriptor.enabled() && this.descriptor.version >= blockCommand.requiredVersion
    }

    protected inline fun <reified I, reified E : OsExecutor> set(
        executor: E,
        command: OsBlockCommand,
        payload: I?,
        timeout: Duration = command.defaultTimeout,
    ): Result<Unit> {
        check(command)
        // A null payload still sends a one-byte direct buffer holding a single zero byte, not an
        // empty buffer.
        val payloadBuffer = if (payload == null) {
            ByteBuffer.allocateDirect(1)
        } else {
            val bytes = ByteArrayOutputStream()
            val encoder = Encoder(DataOutputStream(bytes))
            encoder.encodeSerializableValue(
                serializer<I>(),
                payload
            )
            ByteBuffer.allocateDirect(bytes.size()).also {
                it.put(bytes.toByteArray())
                // flip sets the limit to the written size and the position back to zero, so the
                // executor reads the whole payload.
                it.flip()
            }
        }
        val cmdId = command.cmdId(descriptor.id)
        return executor.setCmd(cmdId, payloadBuffer, timeout)
    }

    protected inline fun <reified I, reified E : OsExecutor> setOperation(
        command: OsBlockCommand,
        payload: I?,
        timeout: Duration = command.defaultTimeout,
    ): Operation<E, Unit> {
        return BaseOperation<E, Unit>(ContextKey(fullName(command.name))) { executor, _ ->
            set(executor, command, payload, timeout)
        }
    }

    protected inline fun <reified O, reified E : OsExecutor> get(
        executor: E,
        command: OsBlockCommand,
        timeout: Duration = command.defaultTimeout,
    ): Result<O> {
        check(command)
        // Only a successful reply is decoded, from the buffer's position to its limit. An executor
        // failure passes through unchanged, and mapCatching turns a decoding exception into a
        // failed Result.
        return executor.getCmd(command.cmdId(descriptor.id), timeout).mapCatching { byteBuffer ->
            ByteArray(byteBuffer.remaining()).let { bytes ->
                byteBuffer.get(bytes)
                ByteArrayInputStream(bytes).let {
                    val decoder = Decoder(DataInputStream(it))
                    decoder.decodeSerializableValue(
                        serializer<O>()
                    )
                }
            }
        }
    }

    protected inline fun <reified O, reified E : OsExecutor> getOperation(
        command: OsBlockCommand,
        timeout: Duration = command.defaultTimeout,
    ): Operation<E, O> {
        return BaseOperation<E, O>(ContextKey(fullName(command.name))) { executor, _ ->
            get<O, E>(executor, command, timeout)
        }
    }

}
