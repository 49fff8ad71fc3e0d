/*
 * A named unit of work run on an executor, usually a product. BaseOperation runs its block and
 * records a success under its key in the context the run was given.
 */
package com.veltanix.sdk.product.operations

data class ContextKey(val name: String)

typealias OperationContext = MutableMap<ContextKey, Any?>

interface Operation<E, O> {
    fun execute(executor: E, context: OperationContext = mutableMapOf()): Result<O>
}

open class BaseOperation<E, O>(
    val key: ContextKey,
    private val block: (E, OperationContext) -> Result<O>,
) : Operation<E, O> {
    override fun execute(executor: E, context: OperationContext): Result<O> =
        block(executor, context).onSuccess { context[key] = it }
}
