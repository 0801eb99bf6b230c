/*
 * Keeps an encrypted vault envelope as JSON in no-backup storage. It can also keep the vault's
 * 32-byte key wrapped by an Android Keystore AES-GCM key that requires user authentication. sync
 * validates the envelope and writes it atomically. remember wraps a raw key and stores its nonce
 * and ciphertext in SharedPreferences under the id's alias, and key reverses that. entries
 * decrypts the envelope with a raw key, binding its id as AAD. remember and key refuse ids that
 * differ from the current envelope's id.
 */
package com.nornelio.nornelio

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PasswordVaultStore(private val context: Context) {
    companion object {
        /**
         * NO_WRAP gives single-line Base64, used both for values exchanged with Flutter and for
         * stored fields.
         */
        fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)
        fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
    }

    /**
     * Each access builds a new AtomicFile; noBackupFilesDir keeps the envelope out of automatic
     * backups.
     */
    private val file get() = AtomicFile(File(context.noBackupFilesDir, "password-vault.json"))
    /**
     * Maps each alias to the JSON text {nonce, ciphertext} of a wrapped vault key.
     */
    private val keys: SharedPreferences get() = context.getSharedPreferences("password_vault_device_keys", Context.MODE_PRIVATE)

    /**
     * Returns null only when the file is missing; unparsable content throws JSONException.
     */
    fun envelope(): JSONObject? =
        try {
            JSONObject(file.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: FileNotFoundException) {
            null
        }

    fun sync(raw: String?) {
        if (raw.isNullOrEmpty()) return file.delete()
        try {
            val value = JSONObject(raw)
            // Only version 1 with 600000 iterations is accepted; any other value throws
            // IllegalArgumentException.
            require(value.getInt("version") == 1 && value.getInt("iterations") == 600_000)
            val id = value.getString("id")
            // The alias is built only to validate the id's format.
            alias(id)
            // Nonce 12 bytes, salt 16 bytes, and ciphertext at least the 16-byte GCM tag that
            // entries expects (128 bits).
            require(decode(value.getString("nonce")).size == 12)
            require(decode(value.getString("salt")).size == 16)
            require(decode(value.getString("ciphertext")).size >= 16)

            // failWrite discards partial output, but the outer catch then deletes the file, so
            // after any failure no envelope remains.
            val output = file.startWrite()
            try {
                output.write(raw.toByteArray(Charsets.UTF_8))
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    private fun alias(id: String): String {
        // Ids must be 16 to 64 letters, digits, underscores or hyphens; a 10-character id throws.
        require(id.matches(Regex("[A-Za-z0-9_-]{16,64}")))
        return "nornelio.password.v1.$id"
    }

    private fun wrappingKey(id: String, create: Boolean): SecretKey {
        val keyAlias = alias(id)
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // key() passes false, so a missing keystore entry throws instead of creating an unusable
        // new key.
        check(create) { "请在密码本中开启本机快捷解锁" }
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // Keys that require user authentication can only be generated while a secure lock screen
        // is set.
        check(keyguard.isDeviceSecure) { "请先设置设备锁屏密码" }

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                // The key works only within 30 seconds of a device-credential confirmation, such
                // as the one PasswordVaultPlugin.authenticate launches.
                init(
                    KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds(30)
                        .build(),
                )
            }
            .generateKey()
    }

    fun remember(id: String, rawKey: ByteArray) {
        // The key must be 32 bytes (AES-256), and id must match the current envelope's id.
        require(rawKey.size == 32 && envelope()?.getString("id") == id)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the keystore generates one, and cipher.iv reads it back for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(id, true))
        val value = JSONObject()
            .put("nonce", encode(cipher.iv))
            .put("ciphertext", encode(cipher.doFinal(rawKey)))
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(keys.edit().putString(alias(id), value.toString()).commit())
    }

    fun hasKey(id: String) = keys.contains(alias(id))

    fun key(id: String): ByteArray {
        // Fails if the envelope was replaced by one with a different id since the key was stored.
        check(envelope()?.getString("id") == id) { "密码本已切换，请重新打开" }
        val stored = keys.getString(alias(id), null) ?: error("请先在密码本中开启本机快捷解锁")
        val value = JSONObject(stored)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            wrappingKey(id, false),
            GCMParameterSpec(128, decode(value.getString("nonce"))),
        )
        // doFinal checks the GCM tag, so altered stored data throws instead of returning bytes.
        return cipher.doFinal(decode(value.getString("ciphertext")))
    }

    fun forget(id: String) {
        // The commit result is ignored, so the keystore entry is removed even if the preference
        // removal failed.
        keys.edit().remove(alias(id)).commit()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias(id))
    }

    fun entries(key: ByteArray): JSONArray {
        val envelope = envelope() ?: error("请先在慢慢记中设置密码本")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, decode(envelope.getString("nonce"))),
        )
        // The envelope id is authenticated as AAD, so ciphertext placed under a different id fails
        // the tag check in doFinal.
        cipher.updateAAD("nornelio-password-vault-v1:${envelope.getString("id")}".toByteArray(Charsets.UTF_8))
        val plain = cipher.doFinal(decode(envelope.getString("ciphertext")))
        return try {
            val payload = JSONObject(plain.toString(Charsets.UTF_8))
            require(payload.getInt("version") == 1)
            payload.getJSONArray("entries")
        } finally {
            // The decrypted bytes are zeroed whether parsing succeeds or throws.
            plain.fill(0)
        }
    }
}
