/*
 * Maps the negative OS status codes -0xff through -0xf9 to readable descriptions. fromCode
 * searches the entries in order and returns null for any code that is not listed.
 */
package com.veltanix.sdk.product.os.modules

enum class OsCommandError(val code: Int, val description: String) {
  RESPONDER_BUSY(-0xff, "Responder busy"),
  RESPONDER_NOT_FOUND(-0xfe, "Responder not found"),
  COMMAND_TIMEOUT(-0xfd, "Command timeout"),
  INVALID_COMMAND_ID(-0xfc, "Invalid command ID"),
  INVALID_PARAMETER_ID(-0xfb, "Invalid parameter ID"),
  COMMAND_CANCELLED(-0xfa, "Command cancelled"),
  FAIL_UNKNOWN_REASON(-0xf9, "Unknown failure reason");

  companion object {
    fun fromCode(code: Int): OsCommandError? {
      return entries.find { it.code == code }
    }
  }
}
