/*
 * OS error texts, and the byte layouts the responder commands rest on: the status and pipe-status
 * records as the serializer decodes them, and the enums' handling of unknown codes.
 */
package com.veltanix.sdk.product.os

import com.veltanix.sdk.product.os.modules.OsCommandError
import com.veltanix.sdk.product.os.modules.OsResponderCmdFailException
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdCmdIdEnum
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdGetPipeStatusCmd
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdGetStatusCmd
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdPipeErrorEnum
import com.veltanix.sdk.product.os.responders.blocks.OsVendorCmdPipeStatusEnum
import com.veltanix.sdk.usb.core.serializer.Decoder
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.serialization.DeserializationStrategy

class OsCodesTest {

    /**
     * Each vararg Int is cut to a byte, so 0xFF becomes -1. The decoder then reads fields in order
     * from those bytes.
     */
    private fun <T> decode(strategy: DeserializationStrategy<T>, vararg bytes: Int): T =
        Decoder(DataInputStream(ByteArrayInputStream(ByteArray(bytes.size) { bytes[it].toByte() })))
            .decodeSerializableValue(strategy)

    @Test
    fun `OS error codes read as their descriptions in the responder's failure message`() {
        // fromCode returns null for a code with no entry, such as -0xf8.
        assertEquals(OsCommandError.INVALID_PARAMETER_ID, OsCommandError.fromCode(-0xfb))
        assertNull(OsCommandError.fromCode(-0xf8))
        // -0xfd is -253. A code with an entry adds its description in parentheses, while an
        // unknown code like -248 or -5 shows only the number.
        assertEquals("Command 3 failed with OS error: -253 (Command timeout)", OsResponderCmdFailException(3, -0xfd).message)
        assertEquals("Command 3 failed with OS error: -248", OsResponderCmdFailException(3, -0xf8).message)
        assertEquals("Command 3 failed with OS error: -5", OsResponderCmdFailException(3, -5).message)
    }

    @Test
    fun `status and pipe-status records decode from their big-endian layout`() {
        // FF FF FF 04 read big-endian as an Int is -252, that is -0xfc. The next byte, 1, is not
        // zero, so isBusy is true.
        assertEquals(
            OsVendorCmdGetStatusCmd(error = -0xfc, isBusy = true),
            decode(OsVendorCmdGetStatusCmd.serializer(), 0xFF, 0xFF, 0xFF, 0x04, 1, 0, 0, 0),
        )
        // The last four bytes, FF FF FF F0, are read big-endian into an unsigned field, giving
        // 0xFFFFFFF0 with no sign.
        assertEquals(
            OsVendorCmdGetPipeStatusCmd(
                OsVendorCmdPipeStatusEnum.PIPE_STATUS_COMPLETED,
                OsVendorCmdPipeErrorEnum.PIPE_ERROR_STATUS_BUFFER_OVERFLOW,
                features = 1u,
                written = 0x100u,
                remaining = 0xFFFFFFF0u,
            ),
            decode(OsVendorCmdGetPipeStatusCmd.serializer(), 5, 0xFD, 1, 0, 0, 0, 1, 0, 0xFF, 0xFF, 0xFF, 0xF0),
        )
    }

    @Test
    fun `enums decode their known codes and fail on unknown ones`() {
        // The command id enum is read as a four-byte Int, so code 3 needs the bytes 00 00 00 03.
        assertEquals(OsVendorCmdCmdIdEnum.SET_CLEAR_STATUS_CMD_ID, decode(OsVendorCmdCmdIdEnum.Serializer, 0, 0, 0, 3))
        // An unknown code surfaces as a NullPointerException, not as a serialization error.
        assertFailsWith<NullPointerException> { decode(OsVendorCmdCmdIdEnum.Serializer, 0, 0, 0, 5) }
        // The pipe status and pipe error enums are each read from a single byte.
        assertFailsWith<NullPointerException> { decode(OsVendorCmdPipeStatusEnum.Serializer, 0xFF) }
        assertFailsWith<NullPointerException> { decode(OsVendorCmdPipeErrorEnum.Serializer, 1) }
    }
}
