/*
 * Value record holding a library name, byte size and sha256 string.
 */
package com.nornelio.nornelio

data class NativeRuntimeLibrary(
    val name: String,
    val bytes: Long,
    val sha256: String,
)
