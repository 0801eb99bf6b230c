/*
 * Declares a FileProvider subclass that keeps all inherited behavior unchanged.
 */
package com.nornelio.nornelio

import androidx.core.content.FileProvider
import android.content.ClipData
import android.content.Context
import android.content.Intent
import java.io.File
import java.util.UUID

class AttachmentFileProvider : FileProvider()

fun attachmentViewIntent(
    context: Context,
    source: File,
    displayName: String,
    mimeType: String,
): Intent {
    require(source.isFile) { "Attachment file does not exist" }
    // Control characters and path or reserved characters become '_', then spaces and edge dots are
    // trimmed. Example: "../a.pdf" gives "_a.pdf". A blank result falls back to "attachment".
    val safeName = displayName
        .map { if (it.code < 0x20 || "\\/:*?\"<>|".contains(it)) '_' else it }
        .joinToString("")
        .trim()
        .trim('.')
        .ifBlank { "attachment" }
    // A fresh UUID directory per call means copyTo with overwrite = false never meets an earlier
    // copy.
    val directory = File(
        context.cacheDir,
        "attachment_open/${UUID.randomUUID()}",
    )
    check(directory.mkdirs()) { "Unable to prepare attachment" }
    val target = source.copyTo(File(directory, safeName), overwrite = false)
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.attachment-files",
        target,
    )
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newRawUri(safeName, uri)
    }
}
