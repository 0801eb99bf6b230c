/*
 * Value record for an archive: name, size, sha256, version directory and libraries.
 */
package com.nornelio.nornelio

data class NativeRuntimePackage(
    val archiveName: String,
    val bytes: Long,
    val sha256: String,
    val versionDirectory: String,
    val libraries: List<NativeRuntimeLibrary>,
)
