/*
 * Answers autofill requests by walking the latest view structure for username and password fields.
 * When the store has an envelope and at least one password field is found, it returns an
 * authentication response whose PendingIntent opens PasswordVaultFillActivity with the field ids,
 * source package and trusted domain. The fill itself is left to that activity, and this service
 * only supplies a locked entry. Save requests are acknowledged without being read.
 */
package com.nornelio.nornelio

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.widget.RemoteViews
import java.util.UUID

class NornelioAutofillService : AutofillService() {
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        try {
            // With no envelope in the store, the request gets a null response and no unlock entry
            // is offered.
            if (PasswordVaultStore(this).envelope() == null) return callback.onSuccess(null)
            // Only the most recent fill context is scanned, and earlier contexts of the same
            // session are ignored.
            val structure = request.fillContexts.lastOrNull()?.structure ?: return callback.onSuccess(null)
            val userIds = ArrayList<AutofillId>()
            val passwordIds = ArrayList<AutofillId>()
            var webDomain: String? = null
            fun visit(node: AssistStructure.ViewNode) {
                val hints = node.autofillHints?.map(String::lowercase).orEmpty()
                // Only the class and variation bits are kept and flags are dropped, so a
                // multi-line text password field still equals CLASS_TEXT or VARIATION_PASSWORD.
                val input = node.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
                val password = hints.any { it == "password" || it == "newpassword" } ||
                    input in listOf(
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    )
                val username = hints.any {
                    it == "username" || it == "emailaddress" || it == "email" || it == "loginid"
                } || input == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                // A node that passes both tests is listed only as a password field. Nodes without
                // an autofill id are skipped, but their children are still visited.
                node.autofillId?.let { id ->
                    if (password) passwordIds += id else if (username) userIds += id
                }
                // If several nodes carry a web domain, the last one reached in depth-first order
                // wins.
                node.webDomain?.let { webDomain = it }
                for (index in 0 until node.childCount) visit(node.getChildAt(index))
            }
            for (index in 0 until structure.windowNodeCount) visit(structure.getWindowNodeAt(index).rootViewNode)
            // A form with only username fields gets no response.
            if (passwordIds.isEmpty() || cancellationSignal.isCanceled) return callback.onSuccess(null)
            val sourcePackage = structure.activityComponent.packageName
            // Resolves which package would open a plain https link. The requester is compared with
            // it below.
            val browserPackage = packageManager.resolveActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName
            // Only trust the web domain when the request comes from the default browser.
            val domain = webDomain?.takeIf { sourcePackage == browserPackage }
            // The domain is null unless the requester matched that package. userIds may be empty.
            val authIntent = Intent(this, PasswordVaultFillActivity::class.java)
                .putExtra("mode", "autofill")
                .putExtra("sourcePackage", sourcePackage)
                .putExtra("domain", domain)
                .putParcelableArrayListExtra("userIds", userIds)
                .putParcelableArrayListExtra("passwordIds", passwordIds)
                .setData(Uri.parse("nornelio-vault:${UUID.randomUUID()}"))
            // Each intent carries a random data URI, so Intent.filterEquals sees a distinct intent
            // every time. Request code 0 with FLAG_CANCEL_CURRENT then yields a new PendingIntent
            // rather than one with an earlier request's extras. The intent is mutable so the
            // framework can add its extras when it fires.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                authIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // This is the row shown in the autofill dropdown before unlocking.
            val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
                setTextViewText(android.R.id.text1, "慢慢记 · 解锁密码本")
            }
            // Every detected id is covered, so tapping any matched username or password field
            // shows the same unlock row.
            val response = FillResponse.Builder()
                .setAuthentication((userIds + passwordIds).toTypedArray(), pendingIntent.intentSender, presentation)
                .build()
            callback.onSuccess(response)
        } catch (_: Exception) {
            // Any failure while scanning or building the response ends the request with no
            // suggestions, so the callback is still answered.
            callback.onSuccess(null)
        }
    }

    /**
     * Save requests are acknowledged without reading the request or storing anything.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) = callback.onSuccess()
}
