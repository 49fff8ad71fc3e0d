/*
 * An enum that stands for a C enum value: each entry carries its code, in the width of its kind.
 */
package com.veltanix.sdk.usb.core.serializer.cEnum

sealed interface CEnum<T> {
    val code: T
}

interface IntCEnum : CEnum<Int>

interface ByteCEnum : CEnum<Byte>

interface UByteCEnum : CEnum<UByte>
