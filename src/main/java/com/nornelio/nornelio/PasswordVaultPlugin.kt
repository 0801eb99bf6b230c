/*
 * Bridges the Flutter channel "nornelio/password_vault" to PasswordVaultStore and to system
 * settings, the clipboard and the device-credential prompt. One handler dispatches every call. Any
 * exception thrown while a call is handled becomes a single generic error reply. For rememberKey
 * and getKey, authenticate keeps the reply and a deferred action, then starts the
 * confirm-credential screen. onActivityResult later runs that action and sends the reply. The
 * result and pending fields allow only one such authentication at a time. Copied text is marked
 * sensitive and cleared after 30 seconds.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.credentials.CredentialManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.view.autofill.AutofillManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class PasswordVaultPlugin(private val activity: Activity, messenger: BinaryMessenger) {
    companion object {
        /**
         * Request code passed to startActivityForResult; onActivityResult uses it to pick out this
         * plugin's results from any others.
         */
        const val REQUEST = 49312
    }

    private val vault = PasswordVaultStore(activity)
    /**
     * Action to run once the user confirms the device credential; it is set together with result
     * in authenticate and cleared together in onActivityResult.
     */
    private var pending: (() -> Any?)? = null
    /**
     * Reply kept open while the confirmation screen is showing; non-null means an authentication
     * is in flight.
     */
    private var result: MethodChannel.Result? = null

    init {
        MethodChannel(messenger, "nornelio/password_vault").setMethodCallHandler { call, reply ->
            try {
                // Only rememberKey, forgetKey and getKey use id. A missing id throws here in the
                // handler for forgetKey, but for the other two it throws inside the deferred
                // action, where onActivityResult reports it.
                val id = call.argument<String>("id")
                when (call.method) {
                    "sync" -> {
                        // A null or empty envelope deletes the stored vault. An invalid one also
                        // deletes it and then throws into the generic error below.
                        vault.sync(call.argument("envelope"))
                        reply.success(null)
                    }
                    "status" -> {
                        val envelope = vault.envelope()
                        // The autofill framework exists from API 26, so "supported" reflects only
                        // the API level, while "autofill" also asks whether any autofill service
                        // is enabled.
                        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        val autofill = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            activity.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true
                        val credentialsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        val credentials = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            activity.getSystemService(CredentialManager::class.java)
                                ?.isEnabledCredentialProviderService(ComponentName(activity, NornelioCredentialProviderService::class.java)) == true
                        // This is true only when an envelope exists and a wrapped key is stored
                        // for its id. hasKey looks only at preferences, not at the keystore entry.
                        val deviceUnlock = envelope != null && vault.hasKey(envelope.getString("id"))
                        reply.success(
                            mapOf(
                                "supported" to supported,
                                "autofill" to autofill,
                                "credentialsSupported" to credentialsSupported,
                                "credentials" to credentials,
                                "deviceUnlock" to deviceUnlock,
                            ),
                        )
                    }
                    "openSettings" -> {
                        // On older devices check throws IllegalStateException, which the catch
                        // below turns into the generic error.
                        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                        reply.success(null)
                    }
                    "openCredentialSettings" -> {
                        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        // If no activity handles the raw action string, startActivity throws
                        // ActivityNotFoundException and the caller gets the generic error.
                        activity.startActivity(
                            Intent(
                                "android.settings.CREDENTIAL_PROVIDER",
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                        reply.success(null)
                    }
                    "rememberKey" -> {
                        // The key is read before authenticating, so a missing argument fails at
                        // once instead of after the prompt.
                        val key = call.argument<String>("key")!!
                        authenticate(reply) {
                            // Decoding runs only after confirmation. Bad base64 is reported by
                            // onActivityResult's "locked" error, not by the catch below.
                            val raw = PasswordVaultStore.decode(key)
                            try {
                                vault.remember(id!!, raw)
                            } finally {
                                // The decoded key bytes are zeroed whether or not remember
                                // succeeds.
                                raw.fill(0)
                            }
                            null
                        }
                    }
                    "forgetKey" -> {
                        // Forgetting needs no device authentication.
                        vault.forget(id!!)
                        reply.success(null)
                    }
                    "getKey" -> authenticate(reply) {
                        val raw = vault.key(id!!)
                        try {
                            // The Base64 string becomes the reply value; finally wipes the
                            // decrypted bytes only after encoding.
                            PasswordVaultStore.encode(raw)
                        } finally {
                            raw.fill(0)
                        }
                    }
                    "copy" -> {
                        val text = call.argument<String>("text")!!
                        val clipboard = activity.getSystemService(ClipboardManager::class.java)
                        val clip = ClipData.newPlainText("慢慢记密码本", text)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On API 33+ this extra marks the clip as sensitive, so the system
                            // hides its content in clipboard previews.
                            clip.description.extras = PersistableBundle().apply {
                                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                            }
                        }
                        clipboard.setPrimaryClip(clip)
                        // Clear the clipboard after 30 seconds if it still holds the copied text
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() == text) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        clipboard.clearPrimaryClip()
                                    } else {
                                        // clearPrimaryClip exists only from API 28, so older
                                        // versions overwrite the clip with an empty one instead.
                                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                                    }
                                }
                            },
                            30_000,
                        )
                        reply.success(null)
                    }
                    else -> reply.notImplemented()
                }
            } catch (e: Exception) {
                // The exception's own message is discarded; every failure in a synchronous branch,
                // including authenticate's checks, gets this one code and text.
                reply.error("password_vault", "操作失败，请检查设备锁屏设置或重新用口令解锁", null)
            }
        }
    }

    /**
     * Starts device-credential confirmation and defers action until onActivityResult; the reply is
     * not answered here.
     */
    private fun authenticate(reply: MethodChannel.Result, action: () -> Any?) {
        // A second call while one is pending throws before the held reply is overwritten; the
        // handler's catch reports it.
        check(result == null) { "身份验证正在进行" }
        val manager = activity.getSystemService(KeyguardManager::class.java)
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, and
        // that null is turned into an error.
        val intent = manager.createConfirmDeviceCredentialIntent(
            "解锁慢慢记密码本",
            "验证身份以访问加密密码",
        ) ?: error("请先设置设备锁屏密码")
        // State is stored only after the intent exists, so a failed setup leaves no pending
        // authentication behind.
        result = reply
        pending = action
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQUEST)
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere, and true once
     * this plugin's request is handled.
     */
    fun onActivityResult(request: Int, code: Int): Boolean {
        if (request != REQUEST) return false
        val reply = result
        val action = pending
        // State is cleared before the action runs, so a new authentication can start even if the
        // action throws.
        result = null
        pending = null
        // Any result other than RESULT_OK, such as backing out of the prompt, replies "cancelled"
        // and drops the action without running it.
        if (code != Activity.RESULT_OK) reply?.error("cancelled", "已取消验证", null)
        else try {
            reply?.success(action?.invoke())
        } catch (e: Exception) {
            // Covers action failures such as vault.key finding no stored wrapped key, a missing
            // keystore entry, or an envelope id that no longer matches.
            reply?.error("locked", "快捷解锁不可用，请使用密码本口令解锁后重新开启", null)
        }
        return true
    }
}
