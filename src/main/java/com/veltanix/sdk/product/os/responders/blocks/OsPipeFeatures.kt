/*
 * Reports streaming support by testing bit 0 of a pipe status's features.
 */
package com.veltanix.sdk.product.os.responders.blocks

const val PIPE_FEATURE_STREAMING = 0x00000001

val OsVendorCmdGetPipeStatusCmd.supportsStreaming: Boolean
  get() {
    return features.toInt() and PIPE_FEATURE_STREAMING != 0
  }
