/*
 * Serves a Flutter method channel that reports, prepares or installs a native PDF runtime for
 * 64-bit ARM processes. Each supported call runs on one background thread, so installs and lookups
 * never overlap, and its answer is posted back to the main looper. Other method names get
 * notImplemented at once. Any exception, including a failed ABI check, becomes a pdf_runtime error
 * carrying its message or a fallback text.
 */
package com.nornelio.nornelio

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class PdfRuntimePlugin(context: Context, messenger: BinaryMessenger) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val runtime = VerifiedNativeRuntime(
        File(context.noBackupFilesDir, "pdf_runtime"), packageSpec, "PDF 阅读组件"
    )

    init {
        MethodChannel(messenger, "nornelio/pdf_runtime").setMethodCallHandler { call, result ->
            if (call.method !in setOf("runtimePath", "runtimeDirectory", "installRuntime")) {
                result.notImplemented(); return@setMethodCallHandler
            }
            worker.execute {
                try {
                    require(
                        Process.is64Bit() && Build.SUPPORTED_ABIS.contains("arm64-v8a")
                    ) { "当前设备请使用系统打开 PDF" }
                    // runtimePath returns null instead of installing when the runtime is not
                    // ready, while installRuntime installs it and returns the library path.
                    val path = when (call.method) {
                        "runtimePath" -> runtime.takeIf { it.isReady() }?.prepareForLoad()
                            ?.resolve("libpdfium.so")?.canonicalPath
                        "runtimeDirectory" -> runtime.root.apply {
                            // mkdirs returns false for an existing directory, so the isDirectory
                            // check keeps that case from failing.
                            check(mkdirs() || isDirectory)
                        }.canonicalPath
                        else -> runtime.install().resolve("libpdfium.so").canonicalPath
                    }
                    main.post { result.success(path) }
                } catch (e: Exception) {
                    main.post { result.error("pdf_runtime", e.message ?: "PDF 阅读组件准备失败", null) }
                }
            }
        }
    }

    companion object {
        /**
         * Package description for the runtime. Its single library entry is the libpdfium.so that
         * runtimePath and installRuntime resolve.
         */
        val packageSpec = NativeRuntimePackage(
            "pdfium-chromium-7811-arm64-v8a.zip",
            3_225_563,
            "e06c96efd5a45a7e40851f61f7b7525377321c0ee1e6730da8eb755cbbc88481",
            "chromium-7811-arm64-v8a",
            listOf(
                NativeRuntimeLibrary(
                    "libpdfium.so",
                    6_386_696,
                    "ef8c440d29e2a0820a65554487d23020bd88756ee2d6aad8f8fb59bab3b2eb14"
                )
            )
        )
    }
}
