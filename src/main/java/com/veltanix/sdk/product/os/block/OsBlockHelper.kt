/*
 * Optional mount and unmount callbacks for a block, both doing nothing by default.
 */
package com.veltanix.sdk.product.os.block

interface OsBlockHelper {
    fun didMount() {}
    fun didUnmount() {}

}
