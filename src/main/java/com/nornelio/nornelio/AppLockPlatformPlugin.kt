/*
 * Connects the nornelio/app_lock Flutter channel to screen-off events and to a biometric key
 * binding backed by the keystore. A screen-off receiver, registered at construction, sets
 * deviceLocked and notifies Dart. consumeDeviceLock reports that flag or the keyguard's current
 * state, then clears the flag. getBiometricBinding returns a generation string kept in shared
 * preferences. It stays the same while the keystore key is usable and is replaced whenever a new
 * key is made. dispose must be called once to unregister the receiver and detach the handler.
 */
package com.nornelio.nornelio

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AppLockPlatformPlugin(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "nornelio/app_lock")
    private val preferences = context.getSharedPreferences(
        "nornelio_app_lock_binding",
        Context.MODE_PRIVATE,
    )
    private val alias = "nornelio_app_lock_biometric_v1"
    /**
     * Set by the receiver and cleared by consumeDeviceLock, so a screen-off is reported once even
     * if the device has been unlocked since.
     */
    private var deviceLocked = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                deviceLocked = true
                // Dart is told at once, with no arguments.
                channel.invokeMethod("deviceLocked", null)
            }
        }
    }

    init {
        // API 33 and later use the overload that takes RECEIVER_NOT_EXPORTED; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
            )
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "consumeDeviceLock" -> {
                    // Either source is enough: a screen-off since the last call, or the keyguard
                    // locked right now.
                    val locked = deviceLocked ||
                        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                            .isDeviceLocked
                    deviceLocked = false
                    result.success(locked)
                }
                "getBiometricBinding" -> result.success(
                    binding(call.argument<Boolean>("create") == true),
                )
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns the stored generation while the key exists and still initialises a cipher. Otherwise
     * it returns null, unless create is true, in which case the key and generation are replaced.
     * Any other exception gives null.
     */
    private fun binding(create: Boolean): String? {
        try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            var valid = false
            if (store.containsAlias(alias)) {
                val key = store.getKey(alias, null) as SecretKey
                // A key that only needs user authentication still counts as valid; only permanent
                // invalidation marks it stale.
                valid = try {
                    Cipher.getInstance("AES/GCM/NoPadding").init(
                        Cipher.ENCRYPT_MODE,
                        key,
                    )
                    true
                } catch (_: UserNotAuthenticatedException) {
                    true
                } catch (_: KeyPermanentlyInvalidatedException) {
                    false
                }
                // A valid key without a stored generation is handled like a missing key.
                if (valid && preferences.getString("generation", null) != null) {
                    return preferences.getString("generation", null)
                }
            }
            if (!create) return null
            // Any old or invalidated entry is removed first so the new key takes the alias.
            store.deleteEntry(alias)
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(-1)
                    .setInvalidatedByBiometricEnrollment(true).build(),
            )
            generator.generateKey()
            // commit writes synchronously, and a failed write returns null even though the key was
            // already generated.
            if (!preferences.edit()
                    .putString("generation", UUID.randomUUID().toString())
                    .commit()
            ) return null
            return preferences.getString("generation", null)
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Unregistering twice throws, so this must run only once.
     */
    fun dispose() {
        context.unregisterReceiver(receiver)
        channel.setMethodCallHandler(null)
    }
}
