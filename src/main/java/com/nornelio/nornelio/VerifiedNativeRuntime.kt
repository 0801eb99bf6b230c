/*
 * Installs and checks a native runtime from a downloaded zip against a spec of expected library
 * names, sizes and SHA-256 digests. install reuses an already valid version directory, or extracts
 * the listed libraries into a staging directory, verifies each one, and renames staging into
 * place. isReady and prepareForLoad only re-verify the installed directory, and prepareForLoad
 * throws unless it passes. All three public methods take one companion-level lock, so every
 * instance shares it.
 */
package com.nornelio.nornelio

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

open class VerifiedNativeRuntime(
    val root: File,
    private val spec: NativeRuntimePackage,
    private val label: String
) {
    private val directory: File get() = File(root, spec.versionDirectory)
    val archive: File get() = File(root, spec.archiveName)

    /**
     * Re-hashes every library on each call, so the cost grows with the runtime's size.
     */
    fun isReady(): Boolean = synchronized(lock) { validDirectory(directory) }

    fun prepareForLoad(): File = synchronized(lock) {
        // Throws IllegalStateException when verification fails, so callers must have run install
        // first.
        check(validDirectory(directory)) { "请先联网下载$label" }
        directory.canonicalFile
    }

    fun install(): File = synchronized(lock) {
        if (validDirectory(directory)) {
            // A valid install makes the archive redundant, so it is removed and nothing is
            // re-extracted.
            archive.delete()
            return directory
        }
        installArchive()
        directory
    }

    // Extracts into a staging directory and swaps it in once every library is verified.
    private fun installArchive() {
        // Length is compared before hashing, so a wrong-sized archive is rejected without reading
        // it.
        require(
            archive.isFile &&
                archive.canonicalFile.parentFile == root.canonicalFile &&
                archive.length() == spec.bytes &&
                sha256(archive) == spec.sha256
        ) { "${label}校验失败，请重新下载" }

        root.mkdirs()
        val staging = File(root, "${spec.versionDirectory}.staging")
        // Clears leftovers from an earlier failed run so mkdir gets a fresh directory.
        staging.deleteRecursively()
        check(staging.mkdir()) { "无法准备${label}存储空间" }
        try {
            ZipFile(archive).use { zip ->
                val expectedEntries = spec.libraries.associateBy { it.name }
                val metadata = setOf(
                    "manifest.json", "LICENSE", "ThirdPartyNotices.txt",
                    "VERSION", "args.gn"
                )
                val entries = zip.entries()
                val seen = LinkedHashSet<String>()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Rejects duplicate names and directory entries, and the seen set later proves
                    // that every expected library appeared.
                    require(
                        seen.add(entry.name) &&
                            !entry.isDirectory
                    ) { "${label}包含无效文件" }
                    // Anything other than a listed library, a known metadata name or a plain file
                    // directly under licenses/ aborts the install.
                    require(
                        expectedEntries.containsKey(entry.name) ||
                            metadata.contains(entry.name) ||
                            METADATA_ENTRY.matches(entry.name)
                    ) { "${label}包含无效文件" }
                    val expected = expectedEntries[entry.name]
                    // ZipEntry reports size -1 when unknown, which falls outside
                    // 0..MAX_METADATA_BYTES and is rejected.
                    if (expected == null) {
                        // Metadata entries are not extracted, only size-checked.
                        require(
                            entry.size in 0..MAX_METADATA_BYTES
                        ) { "${label}文件大小不正确" }
                        continue
                    }
                    require(entry.size == expected.bytes) { "${label}文件大小不正确" }
                    val destination = File(staging, expected.name)
                    // Stops a library name containing separators or .. from writing outside
                    // staging.
                    require(destination.canonicalFile.parentFile == staging.canonicalFile)
                    FileOutputStream(destination).use { output ->
                        check(destination.setReadOnly()) { "无法保护${label}文件" }
                        zip.getInputStream(entry).use { input ->
                            val buffer = ByteArray(65536)
                            var written = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                // Counts bytes as they stream, so a 1000-byte entry that inflates
                                // further aborts as soon as the total passes 1000.
                                require(written <= expected.bytes) { "${label}文件大小不正确" }
                                output.write(buffer, 0, read)
                            }
                            require(written == expected.bytes) { "${label}文件不完整" }
                        }
                        // Forces the bytes to storage before they are hashed and renamed into
                        // place.
                        output.fd.sync()
                    }
                    require(sha256(destination) == expected.sha256) {
                        "${label}校验失败"
                    }
                    check(destination.setExecutable(true, true)) { "无法准备$label" }
                }
                require(seen.containsAll(expectedEntries.keys)) { "${label}文件不完整" }
            }
            // Re-checks the whole staging directory, including its location under root, before it
            // replaces the live one.
            check(validDirectory(staging)) { "${label}校验失败" }
            // The existing directory got here only by failing validation, so it is removed to free
            // the rename target.
            check(!directory.exists() || directory.deleteRecursively())
            check(staging.renameTo(directory)) { "无法保存$label" }
            archive.delete()
        } finally {
            // After a successful rename staging no longer exists, so this only cleans up after a
            // failure.
            staging.deleteRecursively()
        }
    }

    /**
     * Any exception, such as an unreadable file during hashing, counts as invalid instead of
     * propagating.
     */
    private fun validDirectory(candidate: File): Boolean = try {
        candidate.isDirectory &&
            candidate.canonicalFile.parentFile == root.canonicalFile &&
            spec.libraries.all { library ->
                val file = File(candidate, library.name)
                file.canonicalFile.parentFile == candidate.canonicalFile &&
                    file.isFile &&
                    file.length() == library.bytes &&
                    sha256(file) == library.sha256
            }
    } catch (_: Exception) {
        false
    }

    companion object {
        private val lock = Any()
        private const val MAX_METADATA_BYTES = 1L shl 20
        private val METADATA_ENTRY = Regex("""licenses/[A-Za-z0-9_.-]+""")

        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Produces 64 lowercase hex characters, the form the spec digests are compared
            // against.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
