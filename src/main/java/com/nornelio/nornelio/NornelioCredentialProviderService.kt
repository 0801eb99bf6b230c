/*
 * Serves the Credential Manager provider API for passwords. When the store has an envelope, each
 * password option in a get request is answered with one entry whose PendingIntent opens
 * PasswordVaultFillActivity in credential mode. Unlocking and choosing an account are left to that
 * activity. Create requests are always refused with an unsupported error, and clear-state requests
 * report success with no other action.
 */
package com.nornelio.nornelio

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import java.util.UUID

class NornelioCredentialProviderService : CredentialProviderService() {
    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>,
    ) {
        try {
            // With no envelope, entries stay empty but the result still succeeds, so the caller
            // sees no entry instead of an error.
            val ready = PasswordVaultStore(this).envelope() != null
            // Option types other than BeginGetPasswordOption are dropped, so a request holding
            // only those gets an empty response.
            val entries = if (!ready) emptyList() else request.beginGetCredentialOptions.filterIsInstance<BeginGetPasswordOption>().map { option ->
                val intent = Intent(this, PasswordVaultFillActivity::class.java)
                    .putExtra("mode", "credential")
                    .setData(Uri.parse("nornelio-vault:${UUID.randomUUID()}"))
                // Each intent gets its own random URI, so a request with two password options
                // produces two live PendingIntents. If the intents were equal, request code 0 with
                // FLAG_CANCEL_CURRENT would cancel the first when the second is made.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // The entry is tied to the option it answers, and its labels are fixed strings.
                PasswordCredentialEntry.Builder(this, "慢慢记密码本", pendingIntent, option)
                    .setDisplayName("解锁并选择账号")
                    .build()
            }
            callback.onResult(BeginGetCredentialResponse(entries))
        } catch (_: Exception) {
            // Any exception while building entries becomes an unknown-type error with a fixed
            // message.
            callback.onError(GetCredentialUnknownException("密码本暂时不可用"))
        }
    }

    /**
     * Every create request is refused, and the fixed message is returned to the caller.
     */
    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>,
    ) = callback.onError(CreateCredentialUnsupportedException("请在慢慢记密码本中添加账号"))

    /**
     * The result type is Void?, so null is the only success value passed back.
     */
    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>,
    ) = callback.onResult(null)
}
