/*
 * Lets the user pick backup JSON files from local storage and copies a chosen one into the app's
 * cache. First the caller launches directoryIntent() and passes the picker result to
 * acceptDirectory(), which keeps a lasting read grant and stores the folder URI in preferences.
 * scan() lists the files in that stored folder. If no folder is stored, the grant is gone or
 * access is refused, it queries MediaStore Downloads instead. Each URI that scan() returns is
 * added to an in-memory set. copy() accepts only URIs from that set, so it must follow scan() on
 * the same instance.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class LocalBackupDiscovery(private val activity: Activity) {
    private val preferences =
        activity.getSharedPreferences("nornelio_local_recovery", Activity.MODE_PRIVATE)
    /**
     * URIs listed by the latest scan(); cleared at the start of each scan, so a URI from an
     * earlier scan is rejected by copy().
     */
    private val readable = mutableSetOf<String>()

    fun directoryIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse(
                        "content://com.android.externalstorage.documents/document/" +
                            "primary%3ADownload%2FNornelio",
                    ),
                )
            }
        }

    fun acceptDirectory(data: Intent): Boolean {
        val uri = data.data ?: return false
        // Keeping the grant past this session is what lets scan() match the folder against
        // persistedUriPermissions later.
        activity.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        // commit() writes synchronously; if the write fails, check() throws IllegalStateException
        // instead of returning true.
        check(preferences.edit().putString("directory", uri.toString()).commit())
        return true
    }

    fun scan(): Map<String, Any> {
        readable.clear()
        val resolver = activity.contentResolver
        // A stored URI without a matching persisted read grant is treated as no folder, so scan()
        // goes straight to the MediaStore lookup.
        val directory = preferences.getString("directory", null)
            ?.let(Uri::parse)
            ?.takeIf { uri ->
                resolver.persistedUriPermissions.any { permission ->
                    permission.uri == uri && permission.isReadPermission
                }
            }

        if (directory != null) {
            try {
                val files = mutableListOf<Map<String, Any?>>()
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                    directory,
                    DocumentsContract.getTreeDocumentId(directory),
                )
                resolver.query(
                    children,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                    ),
                    null,
                    null,
                    null,
                ).use { cursor ->
                    if (cursor == null) throw IOException("无法读取所选文件夹")
                    while (cursor.moveToNext()) {
                        // Column indexes follow the projection order: 0 is the document ID, 1 the
                        // display name, 2 the size.
                        val name = cursor.getString(1) ?: continue
                        val size = cursor.getLong(2)
                        if (!candidate(name, size)) continue
                        val uri = DocumentsContract.buildDocumentUriUsingTree(
                            directory,
                            cursor.getString(0),
                        )
                        readable += uri.toString()
                        files += mapOf(
                            "uri" to uri.toString(),
                            "name" to name,
                            "size" to size,
                        )
                    }
                }
                // An empty folder still reports "granted" with an empty list.
                return mapOf("access" to "granted", "files" to files)
            } catch (_: SecurityException) {
                // Fall through to MediaStore's Nornelio-only discovery below.
            }
        }

        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices without a usable
        // folder get "unsupported".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return mapOf("access" to "unsupported", "files" to emptyList<Map<String, Any>>())
        }
        val files = mutableListOf<Map<String, Any?>>()
        // Both capitalisations are bound to IN (?, ?). IS_PENDING = 0 skips files that are still
        // being written, and results come newest first.
        val paths = arrayOf(
            "${Environment.DIRECTORY_DOWNLOADS}/Nornelio/",
            "${Environment.DIRECTORY_DOWNLOADS}/nornelio/",
        )
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.SIZE,
            ),
            "${MediaStore.Downloads.RELATIVE_PATH} IN (?, ?) AND ${MediaStore.Downloads.IS_PENDING} = 0",
            paths,
            "${MediaStore.Downloads.DATE_ADDED} DESC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(1) ?: continue
                val size = cursor.getLong(2)
                if (!candidate(name, size)) continue
                val uri = ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    cursor.getLong(0),
                )
                readable += uri.toString()
                files += mapOf("uri" to uri.toString(), "name" to name, "size" to size)
            }
        }
        // A null cursor also leaves the list empty.
        return mapOf("access" to "limited", "files" to files)
    }

    fun copy(uriString: String): File {
        // Throws IllegalArgumentException for any URI the most recent scan() did not list.
        require(uriString in readable) { "请重新检查备份位置" }
        // The caller owns the returned temp file and must delete it after use.
        val temporary = File.createTempFile(
            "nornelio-backup-import-",
            ".json",
            activity.cacheDir,
        )
        try {
            activity.contentResolver.openInputStream(Uri.parse(uriString))?.use { input ->
                temporary.outputStream().use { copyBackupStream(input, it) }
            } ?: throw IOException("无法读取备份文件")
            return temporary
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
    }

    private fun copyBackupStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    /**
     * "Backup.JSON" with size 1200 passes; ".backup.json" (hidden) or any file of size 0 is
     * rejected.
     */
    private fun candidate(name: String, size: Long): Boolean =
        name.endsWith(".json", ignoreCase = true) && !name.startsWith(".") && size != 0L
}
