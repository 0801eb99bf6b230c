/*
 * Builds a plain-text report of app storage use, grouped by kind of file. report walks the data
 * directory and any external cache and files directories, summing bytes and file counts per group
 * in a sorted map. It then prints free space, the state of the databases directory and main
 * database file, and one line per group in name order. groupFor maps a path relative to the data
 * directory to a group, while external directories use a fixed group. Symbolic links are neither
 * followed nor counted.
 */
package com.nornelio.nornelio

import java.io.File

object AppStorageUsage {
    fun report(
        dataDirectory: File,
        externalCacheDirectories: List<File> = emptyList(),
        externalFilesDirectories: List<File> = emptyList(),
    ): String {
        val totals = sortedMapOf<String, Pair<Long, Int>>()
        // root is made canonical first so that links above it don't make every child look linked.
        // Below root, an entry whose canonical and absolute paths differ is a link and is skipped.
        fun scan(directory: File, groupPrefix: String? = null) {
            if (!directory.exists()) return
            val root = directory.canonicalFile
            root.walkTopDown()
                .onEnter { it.canonicalFile == it.absoluteFile }
                .filter { it.isFile && it.canonicalFile == it.absoluteFile }
                .forEach { file ->
                    val relative = file.relativeTo(root).invariantSeparatorsPath
                    val group = groupPrefix ?: groupFor(relative)
                    val current = totals[group] ?: (0L to 0)
                    // A group's first file starts from 0 bytes and 0 files.
                    totals[group] = (current.first + file.length()) to (current.second + 1)
                }
        }

        scan(dataDirectory)
        // Deduplicating by canonical path means a directory listed twice, or reached through a
        // link, is scanned only once.
        externalCacheDirectories
            .distinctBy { it.canonicalPath }
            .forEach { scan(it, "external.cache") }
        externalFilesDirectories
            .distinctBy { it.canonicalPath }
            .forEach { scan(it, "external.files") }

        return buildString {
            appendLine(
                "Storage sizes are logical file bytes; system accounting may differ.",
            )
            appendLine("storage.available bytes=${dataDirectory.usableSpace}")
            // Built under the canonical data directory, so only a link at databases or nornelio.db
            // itself shows as linked.
            val databaseDirectory = File(dataDirectory.canonicalFile, "databases")
            val databaseFiles = listOf(
                "directory" to databaseDirectory,
                "main" to File(databaseDirectory, "nornelio.db"),
            )
            for ((name, file) in databaseFiles) {
                // A linked entry reports only linked=true, without checking existence or
                // permissions.
                if (file.canonicalFile != file.absoluteFile) {
                    appendLine("storage.database.$name linked=true")
                } else {
                    appendLine(
                        "storage.database.$name " +
                                "exists=${file.exists()} " +
                                "readable=${file.canRead()} " +
                                "writable=${file.canWrite()}",
                    )
                }
            }
            for ((group, usage) in totals) {
                val (bytes, files) = usage
                appendLine("storage.$group bytes=$bytes files=$files")
            }
        }
    }

    /**
     * Branches are tried in order and the first match wins. For example,
     * cache/nornelio-update-12.apk gives cache.update_apks, databases/nornelio.db-wal gives
     * data.database_journals and files/models/a.bin gives data.models. The fonts, models, vault
     * and media names match at any depth, not just as the first segment.
     */
    private fun groupFor(relativePath: String): String {
        val path = relativePath.split('/')
        val name = path.last()
        return when {
            path.first() == "cache" &&
                name.matches(Regex("nornelio-update-[0-9]+\\.apk")) -> {
                "cache.update_apks"
            }
            path.first() == "cache" &&
                name.matches(
                    Regex("daymark-auto-backup-[0-9]{8}-[0-9]{6}\\.json"),
                ) -> "cache.auto_backup_copies"
            path.first() == "cache" -> "cache.other"
            path.first() == "code_cache" -> "cache.code"
            // This is checked before the journal suffixes, so databases/x.before-1-wal counts as
            // recovery.
            path.first() == "databases" && ".before-" in name ->
                "data.database_recovery"
            path.first() == "databases" &&
                (name.endsWith("-wal") || name.endsWith("-shm") ||
                        name.endsWith("-journal")) -> "data.database_journals"
            path.first() == "databases" -> "data.databases"
            "nornelio_fonts" in path -> "data.fonts"
            "nornelio_models" in path || "models" in path -> "data.models"
            "nornelio_account_vault" in path -> "data.account_vault"
            "nornelio_media" in path || "nornelio_cloud_media" in path -> "data.media"
            path.first() == "shared_prefs" || path.first() == "no_backup" ->
                "data.runtime"
            else -> "data.other"
        }
    }
}
