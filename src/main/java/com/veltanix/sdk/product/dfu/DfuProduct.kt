/*
 * A product that carries a DFU module.
 */
package com.veltanix.sdk.product.dfu

interface DfuProduct {
    fun dfuModule(): DfuModule
}
