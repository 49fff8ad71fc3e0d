/*
 * Outcome of one USB transfer: the byte count moved, or the failure the USB stack reported.
 * toIntResult turns it into a Result whose failure is a TransferException.
 */
package com.veltanix.sdk.usb.core

sealed class TransferResult {
    data class Success(val length: Int) : TransferResult()

    sealed class Failure : TransferResult() {
        /** The endpoint stalled. */
        data object ErrorPipe : Failure()

        /** The device sent more than the buffer holds. */
        data object ErrorOverflow : Failure()
    }

    fun toIntResult(): Result<Int> = when (this) {
        is Success -> Result.success(length)
        is Failure -> Result.failure(TransferException(this))
    }
}

class TransferException(val transferResult: TransferResult) : Exception("USB transfer failed: $transferResult")
