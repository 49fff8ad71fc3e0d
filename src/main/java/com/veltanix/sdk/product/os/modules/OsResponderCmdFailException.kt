/*
 * Reports a command the responder rejected, keeping the raw errorCode and building a message that
 * adds a description when the code matches a known OsCommandError.
 */
package com.veltanix.sdk.product.os.modules

class OsResponderCmdFailException(
  cmdId: Short,
  val errorCode: Int,
) : Exception("Command $cmdId failed with OS error: ${buildErrorMessage(errorCode)}") {

  companion object {
    private fun buildErrorMessage(errorCode: Int): String {
      return when {
        // Only codes at or below -0x7f are looked up: -0xfd gives "-253 (Command timeout)", while
        // -5 prints as "-5".
        errorCode <= -0x7f -> {
          val error = OsCommandError.fromCode(errorCode)
          if (error != null) {
            "$errorCode (${error.description})"
          } else {
            errorCode.toString()
          }
        }
        else -> errorCode.toString()
      }
    }
  }
}
