/*
 * Wraps a command failure, prefixing the message with the command id and keeping an optional
 * cause.
 */
package com.veltanix.sdk.product.os.modules

class OsCmdException(
  cmdId: Short,
  message: String,
  cause: Throwable? = null,
) : Exception("Cmd $cmdId Error: $message", cause)
