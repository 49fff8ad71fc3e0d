/*
 * Signals that the device did not return to idle in time after the given command.
 */
package com.veltanix.sdk.product.os.modules

class OsResponderTimeoutException(cmdId: Short) : Exception("Timeout waiting for device idle after command: $cmdId")
