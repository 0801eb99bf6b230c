/*
 * Exercises the password vault through four entry points: the nornelio/password_vault channel, the
 * autofill service, the credential provider service and PasswordVaultFillActivity. Each test boots
 * MainActivity with a secure keyguard. Most then unlock by syncing an AES-GCM envelope built here
 * from three entries and remembering its key, a step that launches a device-credential prompt
 * which confirm answers through the shadow activity. The fill paths are driven as the system would
 * drive them: the returned pending intent is opened as the fill activity, the prompt is confirmed,
 * and the single offered entry is picked from the dialog before the result intent is read. Other
 * tests cover wrong keys, edited ciphertext, cancelled prompts, channel error codes, clipboard
 * clearing and malformed envelopes.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.app.KeyguardManager
import android.app.assist.AssistStructure
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.credentials.Credential
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PasswordCredentialEntry
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordVaultTest {
    private val channel = "nornelio/password_vault"
    /**
     * The vault id goes both into the envelope JSON and into the GCM associated data, so
     * decryption must use the same id.
     */
    private val id = "vault_0123456789abcdef"
    /**
     * A 32-byte AES-256 key whose bytes run 0 to 31.
     */
    private val key = ByteArray(32) { it.toByte() }
    /**
     * One entry is matched by website, one by package name and one by neither. The autofill test
     * expects only "Example · alice" for accounts.example.com, and the credential test expects
     * only "Shop · bob" for com.example.shop.
     */
    private val entries = JSONArray()
        .put(JSONObject().put("title", "Example").put("username", "alice").put("password", "a-secret").put("website", "https://example.com/login"))
        .put(JSONObject().put("title", "Shop").put("username", "bob").put("password", "b-secret").put("packageName", "com.example.shop"))
        .put(JSONObject().put("title", "Other").put("username", "carol").put("password", "c-secret").put("website", "other.org"))
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    @Before
    fun boot() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine!!)
        // Every test runs with the keyguard reporting a secure device, set before any vault method
        // is called.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @Test
    fun autofillOnLoginFormFillsTheMatchingEntryAfterUnlock() {
        unlockWith(envelope(key))
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The username field is marked by an autofill hint and the password field only by its
        // input type, so the service is tested on both ways of spotting a field.
        val user = EditText(form).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME) }
        val password = EditText(form).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        form.setContentView(LinearLayout(form).apply { addView(user); addView(password) })
        // Idling the main looper attaches and lays out the views before AssistStructure captures
        // them.
        shadowOf(Looper.getMainLooper()).idle()
        val structure = AssistStructure(form, true, 0)
        // A browser page: the web domain is trusted because the source is the default browser.
        structure.setActivityComponent(ComponentName("com.example.browser", "Browser"))
        // The web domain is set on the root view node, where the service reads the page's domain
        // from.
        structure.getWindowNodeAt(0).rootViewNode.setWebDomain("accounts.example.com")
        // The ResolveInfo makes com.example.browser the activity resolved for an https VIEW
        // intent, matching the component set on the structure.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } },
        )
        var response: FillResponse? = null
        // A hand-written IFillCallback stub; only onSuccess records anything, so a failure leaves
        // response null and fails at the !! below.
        val callback = FillCallback(object : IFillCallback {
            override fun onCancellable(signal: ICancellationSignal?) = Unit
            override fun onSuccess(value: FillResponse?) { response = value }
            override fun onFailure(requestId: Int, message: CharSequence?) = Unit
            override fun asBinder(): IBinder? = null
        }, 1)
        // Request id 1 with one fill context whose focused id is the username field; the other
        // lists and bundles are empty or null.
        val request = FillRequest(1, listOf(FillContext(1, structure, user.autofillId)), emptyList(), null, 0, null, null)
        Robolectric.setupService(NornelioAutofillService::class.java).onFillRequest(request, CancellationSignal(), callback)

        // Both fields are covered by one authentication rather than by plain datasets, so no value
        // is handed out before the device user is confirmed in the fill activity.
        assertEquals(setOf(user.autofillId, password.autofillId), response!!.authenticationIds.toSet())
        // Under Robolectric the authentication IntentSender is a RoboIntentSender; the saved
        // intent of its pending intent is what the system would launch.
        val auth = shadowOf((response!!.authentication as RoboIntentSender).pendingIntent).savedIntent
        val dataset = pick(auth, "Example · alice")
            .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
        // The dataset lists the username field then the password field, with values in the same
        // order.
        assertEquals(listOf(user.autofillId, password.autofillId), dataset.fieldIds)
        assertEquals(listOf("alice", "a-secret"), dataset.fieldValues.map { it.textValue.toString() })
    }

    @Test
    fun credentialRequestIsAnsweredWithTheAppsPassword() {
        unlockWith(envelope(key))
        // The caller is identified only by package name, with an empty SigningInfo.
        val caller = CallingAppInfo("com.example.shop", SigningInfo())
        var response: BeginGetCredentialResponse? = null
        Robolectric.setupService(NornelioCredentialProviderService::class.java).onBeginGetCredentialRequest(
            BeginGetCredentialRequest(listOf(BeginGetPasswordOption(emptySet(), Bundle(), "password")), caller),
            CancellationSignal(),
            object : OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> {
                override fun onResult(result: BeginGetCredentialResponse) { response = result }
            },
        )
        // Exactly one entry comes back, the one whose packageName matches the caller.
        val entry = response!!.credentialEntries.single() as PasswordCredentialEntry
        // The system adds the full request when it starts the entry's pending intent.
        val option = GetPasswordOption()
        // The jetpack GetPasswordOption supplies the type and both bundles for the platform
        // CredentialOption; false is its isSystemProviderRequired flag.
        val framework = android.service.credentials.GetCredentialRequest(
            android.service.credentials.CallingAppInfo("com.example.shop", SigningInfo()),
            listOf(android.credentials.CredentialOption(option.type, option.requestData, option.candidateQueryData, false)),
        )
        // The saved intent is copied before the request extra is added, leaving the pending
        // intent's own intent unchanged.
        val intent = Intent(shadowOf(entry.pendingIntent).savedIntent)
            .putExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", framework)
        val result = pick(intent, "Shop · bob").getParcelableExtra(
            "android.service.credentials.extra.GET_CREDENTIAL_RESPONSE",
            android.credentials.GetCredentialResponse::class.java,
        )!!.credential
        // Credential.createFrom turns the platform type and data bundle back into a jetpack
        // PasswordCredential.
        val credential = Credential.createFrom(result.type, result.data) as PasswordCredential
        assertEquals("bob" to "b-secret", credential.id to credential.password)
    }

    @Test
    fun wrongKeyEditedEnvelopeOrCancelledConfirmationFillNothing() {
        val good = envelope(key)
        // Raising the first ciphertext byte by one leaves the JSON well formed but makes GCM tag
        // verification fail on decryption.
        val edited = JSONObject(good).let { json ->
            val bytes = PasswordVaultStore.decode(json.getString("ciphertext")).also { it[0] = (it[0] + 1).toByte() }
            json.put("ciphertext", PasswordVaultStore.encode(bytes)).toString()
        }
        // Three cases: a remembered key that differs from the sealing key with the prompt
        // confirmed, the tampered ciphertext with the right key, and everything right but the
        // prompt cancelled. Each must finish cancelled with no result intent.
        for ((envelope, remembered, code) in listOf(Triple(good, ByteArray(32), Activity.RESULT_OK), Triple(edited, key, Activity.RESULT_OK), Triple(good, key, Activity.RESULT_CANCELED))) {
            // Every iteration syncs and remembers again, replacing the previous iteration's
            // envelope and key.
            unlockWith(envelope, remembered)
            val fill = Robolectric.buildActivity(PasswordVaultFillActivity::class.java, fillIntent()).setup().get()
            confirm(fill, code)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(fill).resultCode)
            assertNull(shadowOf(fill).resultIntent)
            assertTrue(fill.isFinishing)
            // The toast depends only on the prompt outcome: both decryption failures give the same
            // message telling the user to reopen quick unlock after unlocking with the vault
            // passphrase.
            assertEquals(if (code == Activity.RESULT_OK) "快捷解锁不可用，请使用密码本口令解锁后重新开启" else "已取消验证", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun keyMethodsConfirmTheDeviceAndReportErrorCodes() {
        // The cancelled prompt is reported as "cancelled" even before any vault exists, so the
        // prompt result is checked first.
        assertEquals("cancelled", confirmed("rememberKey", mapOf("id" to id, "key" to PasswordVaultStore.encode(key)), Activity.RESULT_CANCELED).errorCode)
        // Without a synced vault the key is not remembered.
        assertEquals("locked", confirmed("rememberKey", mapOf("id" to id, "key" to PasswordVaultStore.encode(key))).errorCode)
        unlockWith(envelope(key))
        // Once a key is remembered, status reports deviceUnlock as true.
        assertEquals(true, (dart.call(channel, "status").value as Map<*, *>)["deviceUnlock"])
        // getKey returns the key encoded the same way it was given, so decoding it gives back the
        // original 32 bytes.
        assertArrayEquals(key, PasswordVaultStore.decode(confirmed("getKey", mapOf("id" to id)).value as String))
        // forgetKey goes through plain dart.call with no prompt to answer, and afterwards getKey
        // finds nothing and reports "locked".
        assertNull(dart.call(channel, "forgetKey", mapOf("id" to id)).errorCode)
        assertEquals("locked", confirmed("getKey", mapOf("id" to id)).errorCode)
        // Called without a key argument, rememberKey answers at once with "password_vault", before
        // any prompt is started.
        assertEquals("password_vault", dart.call(channel, "rememberKey", mapOf("id" to id)).errorCode)
    }

    @Test
    fun copyMarksTheClipSensitiveAndClearsItAfter30Seconds() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertNull(dart.call(channel, "copy", mapOf("text" to "a-secret")).errorCode)
        // The clip description's extras carry EXTRA_IS_SENSITIVE set to true.
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // After 29 seconds of main-looper time the secret is still on the clipboard; one more
        // second clears it, so the delay is 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals("a-secret", clipboard.primaryClip!!.getItemAt(0).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun malformedEnvelopeIsRefusedAndDeletesTheStoredVault() {
        // A valid sync first, so there is a stored envelope for the bad one to remove.
        assertNull(dart.call(channel, "sync", mapOf("envelope" to envelope(key))).errorCode)
        // The nonce is cut to 8 bytes instead of the 12 that envelope uses; everything else stays
        // valid.
        val short = JSONObject(envelope(key)).put("nonce", PasswordVaultStore.encode(ByteArray(8))).toString()
        assertEquals("password_vault", dart.call(channel, "sync", mapOf("envelope" to short)).errorCode)
        // The rejected sync leaves no envelope stored, not even the earlier good one.
        assertNull(PasswordVaultStore(activity).envelope())
    }

    /** Syncs [envelope] through the channel and remembers [remembered] after the device credential. */
    private fun unlockWith(envelope: String, remembered: ByteArray = key) {
        assertNull(dart.call(channel, "sync", mapOf("envelope" to envelope)).errorCode)
        assertNull(confirmed("rememberKey", mapOf("id" to id, "key" to PasswordVaultStore.encode(remembered))).errorCode)
    }

    /** Calls a method that asks for the device credential and answers the prompt with [code]. */
    private fun confirmed(method: String, args: Map<String, Any?>, code: Int = Activity.RESULT_OK): DartSide.Reply {
        // The result object records whichever of its three outcomes the handler reports.
        var reply: DartSide.Reply? = null
        activity.flutterEngine!!.dartExecutor.invokeNative(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = DartSide.Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = DartSide.Reply(errorCode = errorCode) }
            override fun notImplemented() { reply = DartSide.Reply(notImplemented = true) }
        })
        // The reply is read only after the prompt is answered and the looper idled; !! fails the
        // test if the handler never replied.
        confirm(activity, code)
        return reply!!
    }

    private fun confirm(on: Activity, code: Int) {
        val started = shadowOf(on).nextStartedActivityForResult
        // Every prompt started by the vault code uses PasswordVaultPlugin.REQUEST as its request
        // code.
        assertEquals(PasswordVaultPlugin.REQUEST, started.requestCode)
        // The result is delivered with the started intent and null data, then the looper is idled
        // so work posted by the handler runs.
        shadowOf(on).receiveResult(started.intent, code, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the fill activity, confirms the device user and picks the only entry offered. */
    private fun pick(intent: Intent, offered: String): Intent {
        val fill = Robolectric.buildActivity(PasswordVaultFillActivity::class.java, intent).setup().get()
        confirm(fill, Activity.RESULT_OK)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Exactly one item, the expected "title · username" label, must be offered before it is
        // clicked.
        assertEquals(listOf(offered), shadowOf(dialog).items.map(CharSequence::toString))
        shadowOf(dialog).clickOnItem(0)
        assertEquals(Activity.RESULT_OK, shadowOf(fill).resultCode)
        return shadowOf(fill).resultIntent
    }

    /**
     * An autofill-mode intent naming only a source package, with none of the framework request
     * extras, so the failure cases stop before any result is built.
     */
    private fun fillIntent() = Intent().putExtra("mode", "autofill").putExtra("sourcePackage", "com.example.shop")

    private fun envelope(key: ByteArray): String {
        // A 12-byte nonce, the length the malformed-envelope test cuts to 8.
        val nonce = ByteArray(12) { (it * 7).toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // GCM with a 128-bit tag; doFinal appends the 16-byte tag to the ciphertext it returns.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The associated data is the version prefix plus the vault id, so changing either makes
        // decryption fail.
        cipher.updateAAD("nornelio-password-vault-v1:$id".toByteArray())
        val sealed = cipher.doFinal(JSONObject().put("version", 1).put("entries", entries).toString().toByteArray())
        // iterations and salt are included for the format; these tests always give the key
        // directly and never derive one from them.
        return JSONObject().put("version", 1).put("iterations", 600_000).put("id", id)
            .put("nonce", PasswordVaultStore.encode(nonce)).put("salt", PasswordVaultStore.encode(ByteArray(16)))
            .put("ciphertext", PasswordVaultStore.encode(sealed)).toString()
    }
}
