/*
 * Declares the sticker native runtime as a VerifiedNativeRuntime over a root directory, giving the
 * base class a package spec and a fixed label string.
 */
package com.nornelio.nornelio

import java.io.File

internal class PhotoStickerRuntime(
    root: File,
    spec: NativeRuntimePackage = packageSpec,
) : VerifiedNativeRuntime(root, spec, "贴纸组件") {

    companion object {
        /**
         * Default spec: one zip archive and two shared libraries, each listed with a byte count
         * and a 64-character hex string; callers can pass another spec.
         */
        val packageSpec = NativeRuntimePackage(
            "onnxruntime-1.25.1-arm64-v8a.zip",
            9_964_651,
            "75a263ea837fdabff8252ab2da012f8b7b89dd54313ee7f2bea3acbaac4df41f",
            "1.25.1-arm64-v8a",
            listOf(
                NativeRuntimeLibrary(
                    "libonnxruntime.so",
                    27_072_384,
                    "9cb69d91b205ab3a540559d888cb17b3fc12616e0975e349156f54d75892377d",
                ),
                NativeRuntimeLibrary(
                    "libonnxruntime4j_jni.so",
                    83_208,
                    "8793a8729da8221db9a554a837646a47fed224553d3a25de59ac7a779d33a1fd",
                ),
            ),
        )
    }
}
