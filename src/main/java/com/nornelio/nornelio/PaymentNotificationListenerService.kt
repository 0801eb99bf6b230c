/*
 * Collects a posted notification's title, text, big text, sub text and text lines into trimmed,
 * non-empty, de-duplicated lines. Text from other packages is always handed to
 * ParcelNotificationInbox first. The payment path continues only if the event queue is enabled and
 * PaymentTextParser knows the package and accepts the text. It then needs an explicit completion
 * status, except for one hard-coded package, and a successful parse before one event is enqueued.
 * Each decision point writes to DiagnosticLog under a single trace id.
 */
package com.nornelio.nornelio

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

class PaymentNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        BackgroundKeepAliveService.restore(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.w(LOG_TAG, "Payment notification listener disconnected")
        // Asks the system to bind this same component again so notifications can resume after the
        // listener is dropped.
        requestRebind(ComponentName(this, PaymentNotificationListenerService::class.java))
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notificationPost = sbn ?: return
        val notification = notificationPost.notification ?: return
        val packageName = notificationPost.packageName ?: return
        val extras = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val lines = mutableListOf<String>()
        // Only the title is checked for emptiness here; the other fields are added as-is and
        // blanks are removed by the filter below.
        title.takeIf(String::isNotEmpty)?.let(lines::add)
        extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.let(lines::add)
        extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.let(lines::add)
        extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.let(lines::add)
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.forEach { lines.add(it.toString()) }
        val usefulLines = lines
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
        if (usefulLines.isEmpty()) return

        // This app's own notifications are never captured into the inbox.
        if (packageName != this.packageName) {
            ParcelNotificationInbox.capture(
                context = this,
                text = usefulLines.joinToString("\n"),
                identity = "${notificationPost.key}:${notificationPost.postTime}",
                capturedAt = notificationPost.postTime,
            )
        }
        if (!PaymentEventQueue.isEnabled(this)) return
        // The provider value is discarded; this only stops processing for packages the parser has
        // no provider for.
        PaymentTextParser.providerFor(packageName) ?: return
        if (!PaymentTextParser.acceptsNotification(packageName, title, usefulLines.joinToString("\n"))) return
        // Two notifications from the same package posted in the same millisecond share one trace
        // id.
        val traceId = "notification-${notificationPost.postTime}-${packageName.hashCode()}"
        trace(traceId, usefulLines, packageName, "recognized_payment_notification")
        // Every package except the hard-coded one must show an explicit completion status in the
        // joined text before parsing is tried.
        if (
            packageName != "com.tencent.mm" &&
            !PaymentTextParser.hasExplicitCompletionStatus(usefulLines.joinToString("\n"))
        ) {
            trace(traceId, usefulLines, packageName, "decision", mapOf("reason" to "missing_completion_status"))
            return
        }
        val parsed = PaymentTextParser.parseCompleted(
            packageSource = packageName,
            rawText = usefulLines.joinToString("\n"),
            rawLines = usefulLines,
        ) ?: run {
            trace(traceId, usefulLines, packageName, "decision", mapOf("reason" to "payment_parser_rejected"))
            return
        }
        trace(traceId, usefulLines, packageName, "parsed", mapOf("amount" to parsed.amount, "flow" to parsed.flow, "kind" to parsed.kind))

        PaymentEventQueue.enqueue(
            context = this,
            provider = parsed.provider,
            amount = parsed.amount,
            merchant = parsed.merchant,
            kind = parsed.kind,
            flow = parsed.flow,
            source = "notification",
            recognitionMethod = "系统支付通知",
            amountSource = "通知文字金额",
            confirmation = "支付应用通知完成状态",
            rawText = usefulLines.joinToString("\n"),
            discountAmount = parsed.discountAmount,
            capturedAt = notificationPost.postTime,
        )
    }

    /**
     * The package entry comes first in the map sum, so an extra key named "package" would replace
     * it.
     */
    private fun trace(traceId: String, lines: List<String>, packageName: String, stage: String, extra: Map<String, Any?> = emptyMap()) {
        DiagnosticLog.recordLedger(traceId, "automatic_notification", stage, lines.joinToString("\n"), mapOf("package" to packageName) + extra)
    }

    private companion object {
        const val LOG_TAG = "NornelioAutoLedger"
    }
}
