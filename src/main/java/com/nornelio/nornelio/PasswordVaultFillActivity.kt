package com.nornelio.nornelio

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.provider.PendingIntentHandler
import org.json.JSONObject

/**
 * Opened by NornelioAutofillService (mode "autofill", with sourcePackage, domain, userIds and
 * passwordIds) and NornelioCredentialProviderService (mode "credential"). Confirms the device user
 * as PasswordVaultPlugin does, unwraps the remembered vault key, decrypts the entries and lets the
 * user pick one whose website matches the domain or whose packageName matches the calling app.
 * The pick is returned as a Dataset or a password credential; cancel or a failed unlock returns
 * RESULT_CANCELED with nothing filled.
 */
class PasswordVaultFillActivity : Activity() {
    private val credential get() = intent.getStringExtra("mode") == "credential"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val confirm = getSystemService(KeyguardManager::class.java).createConfirmDeviceCredentialIntent(
            "解锁 Nornelio 密码本",
            "验证身份以访问加密密码",
        ) ?: return fail("请先设置设备锁屏密码")
        @Suppress("DEPRECATION")
        startActivityForResult(confirm, PasswordVaultPlugin.REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PasswordVaultPlugin.REQUEST) return
        if (resultCode != RESULT_OK) return fail("已取消验证")
        val matches = try {
            val store = PasswordVaultStore(this)
            val key = store.key(store.envelope()?.getString("id") ?: error("请先在 Nornelio 中设置密码本"))
            val entries = try {
                store.entries(key)
            } finally {
                key.fill(0)
            }
            (0 until entries.length()).map(entries::getJSONObject).filter(::matches)
        } catch (e: Exception) {
            // The store's own messages are shown; anything else, such as a key or envelope that
            // fails to decrypt, gets the plugin's "locked" message.
            return fail((e as? IllegalStateException)?.message ?: "快捷解锁不可用，请使用密码本口令解锁后重新开启")
        }
        if (matches.isEmpty()) return fail("密码本中没有匹配的账号")
        AlertDialog.Builder(this)
            .setTitle("Nornelio 密码本")
            .setItems(matches.map(::label).toTypedArray()) { _, which -> fill(matches[which]) }
            .setNegativeButton("取消") { _, _ -> fail(null) }
            .setOnCancelListener { fail(null) }
            .show()
    }

    private fun matches(entry: JSONObject): Boolean {
        val source = if (credential) {
            PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)?.callingAppInfo?.packageName
        } else {
            intent.getStringExtra("sourcePackage")
        }
        val domain = intent.getStringExtra("domain")?.removePrefix("www.")
        val website = entry.optString("website")
        val host = Uri.parse(if ("://" in website) website else "https://$website").host?.removePrefix("www.")
        return (domain != null && !host.isNullOrEmpty() && (domain == host || domain.endsWith(".$host"))) ||
            (source != null && entry.optString("packageName") == source)
    }

    private fun label(entry: JSONObject) = "${entry.optString("title")} · ${entry.optString("username")}"

    private fun fill(entry: JSONObject) {
        val username = entry.optString("username")
        val password = entry.optString("password")
        val result = Intent()
        if (credential) {
            PendingIntentHandler.setGetCredentialResponse(result, GetCredentialResponse(PasswordCredential(username, password)))
        } else {
            val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
                setTextViewText(android.R.id.text1, label(entry))
            }
            @Suppress("DEPRECATION")
            val dataset = Dataset.Builder(presentation).apply {
                ids("userIds").forEach { setValue(it, AutofillValue.forText(username)) }
                ids("passwordIds").forEach { setValue(it, AutofillValue.forText(password)) }
            }.build()
            result.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    @Suppress("DEPRECATION")
    private fun ids(name: String) = intent.getParcelableArrayListExtra<AutofillId>(name).orEmpty()

    private fun fail(message: String?) {
        message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        setResult(RESULT_CANCELED)
        finish()
    }
}
