package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import cachet.plugins.health.HealthPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File

/**
 * The Flutter host. Registers the native plugins, answers `nornelio/app` by handing each call to
 * the object that does the work, and passes the launch extras other components send to Dart.
 */
class MainActivity : FlutterFragmentActivity() {
    private val disposers = ArrayList<() -> Unit>()
    private var appChannel: MethodChannel? = null
    private var passwordVault: PasswordVaultPlugin? = null
    private var gravity: GravitySensorPlugin? = null
    private val backups by lazy { LocalBackupDiscovery(this) }
    private var backupDirectoryResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(HealthPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        AppLockPlatformPlugin(this, messenger).also { disposers.add(it::dispose) }
        PdfRuntimePlugin(this, messenger)
        SystemFontPlugin(this, messenger).also { disposers.add(it::dispose) }
        MediaWorkerPlugin(this, messenger).also { disposers.add(it::dispose) }
        passwordVault = PasswordVaultPlugin(this, messenger)
        PhotoStickerProcessor(this, messenger)
        gravity = GravitySensorPlugin(this, messenger).also { disposers.add(it::dispose) }
        ParcelNotificationPlugin(this, messenger).also { disposers.add(it::dispose) }
        registerLedgerReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KeyboardMotionDiagnostics(findViewById(android.R.id.content), record = DiagnosticLog::recordKeyboard)
                .also { disposers.add(it::dispose) }
        }
        val channel = MethodChannel(messenger, APP_CHANNEL)
        appChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                // Home-screen widgets
                "saveWidgetData" -> result.success(NornelioWidgetProvider.saveWidgetData(this, call.argument("data")))
                "refreshWidgets" -> result.success(NornelioWidgetProvider.refreshWidgets(this))
                "takePendingWidgetAction" -> result.success(NornelioWidgetProvider.takePendingWidgetAction(this))
                "acknowledge" -> result.success(WoodenFishWidget.acknowledge(this, call.argument("receipt")))
                "requestPinWidget" -> result.success(
                    NornelioWidgetProvider.requestPinWidget(
                        this,
                        call.argument<String>("kind")!!,
                        call.argument("capsuleId"),
                        call.argument("counterId"),
                        call.argument("cardStyle"),
                    ),
                )

                // Reminders
                "scheduleReminder" -> result.success(
                    ReminderAlarmScheduler.schedule(this, PersistedReminder.fromJson(JSONObject(call.argument<Map<String, Any?>>("reminder")!!))),
                )
                "cancelReminder" -> {
                    val keepSnoozed = call.argument<Boolean>("keepSnoozed") ?: false
                    ReminderAlarmScheduler.cancel(
                        this,
                        call.argument<String>("recordId")!!,
                        call.argument<Int>("notificationId"),
                        call.argument<List<String>>("keepScheduleIds").orEmpty().toSet(),
                        keepSnoozed,
                        call.argument<Boolean>("keepDelivered") ?: keepSnoozed,
                    )
                    result.success(null)
                }
                "retainRecords" -> {
                    ReminderAlarmScheduler.retainRecords(this, call.argument<List<String>>("recordIds").orEmpty().toSet())
                    result.success(null)
                }
                "canShowReminderAlerts" -> result.success(ReminderAlarmScheduler.canShowReminderAlerts(this))
                "canShowLockScreenPopup" -> result.success(ReminderAlarmScheduler.canShowLockScreenPopup(this))
                "syncReminderLiveActivity" -> {
                    ReminderLiveActivity.sync(this, call.argument<Map<String, Any?>>("values").orEmpty())
                    result.success(null)
                }
                "refreshLockScreenTodos" -> {
                    LockScreenTodos.refresh(this)
                    result.success(null)
                }

                // Habit review and focus
                "syncHabitReview" -> { HabitReviewScheduler.sync(this, call.argument("appearance")!!); result.success(null) }
                "startFocusAlarm" -> { FocusAlarmScheduler.start(this, call.argument("config")!!); result.success(null) }
                "stopFocusAlarm" -> { FocusAlarmScheduler.stop(this); result.success(null) }
                "syncFocusLiveActivity" -> { FocusLiveActivity.sync(this, call.argument("values")!!); result.success(null) }
                "setFocusAppLimits" -> { FocusAppLimitController.setLimits(this, call.argument("limits")!!); result.success(null) }
                "launchableApps" -> result.success(FocusAppLimitController.launchableApps(this))

                // Automatic ledger
                "pendingPayments" -> result.success(PaymentEventQueue.pending(this))
                "acknowledgePayment" -> {
                    PaymentEventQueue.acknowledge(this, call.argument<String>("id")!!)
                    result.success(null)
                }
                "nextAnnotation" -> result.success(PaymentEventQueue.nextAnnotation(this)?.toString())
                "paymentDiagnostic" -> result.success(PaymentEventQueue.diagnostic(this))
                "setAutomaticLedgerEnabled" -> {
                    PaymentEventQueue.setEnabled(this, call.argument<Boolean>("enabled")!!)
                    result.success(null)
                }
                "isAutomaticLedgerEnabled" -> result.success(PaymentEventQueue.isEnabled(this))
                "setRecognitionScenes" -> {
                    PaymentEventQueue.setRecognitionScenes(this, call.argument<List<String>>("scenes")!!.toSet())
                    result.success(null)
                }
                "setAnnotationPromptEnabled" -> {
                    PaymentEventQueue.setAnnotationPromptEnabled(this, call.argument<Boolean>("enabled")!!)
                    result.success(null)
                }
                "setAnnotationPromptCategoryDisplayMode" -> {
                    PaymentEventQueue.setAnnotationPromptCategoryDisplayMode(this, call.argument<String>("mode")!!)
                    result.success(null)
                }
                "replaceSyncedRecordedPayments" -> {
                    PaymentEventQueue.replaceSyncedRecordedPayments(this, call.argument<String>("value")!!)
                    result.success(null)
                }
                "saveLedgerCategories" -> result.success(AutomaticLedgerPromptCategories.save(this, call.argument<String>("value")!!))
                "saveLedgerAccounts" -> result.success(AutomaticLedgerPromptAccounts.save(this, call.argument<Any>("value")))
                "setQuickNotificationVisible" -> {
                    AutomaticLedgerQuickNotification.setVisible(this, call.argument<Boolean>("visible")!!)
                    result.success(null)
                }
                "setDailySummary" -> {
                    AutomaticLedgerQuickNotification.setDailySummary(this, call.argument<String>("expense")!!, call.argument<String>("income")!!)
                    result.success(null)
                }
                "setFloatingEntrySize" -> {
                    AutomaticLedgerQuickNotification.setFloatingEntrySize(this, call.argument<Int>("size")!!)
                    result.success(null)
                }
                "setFloatingEntryAppearance" -> {
                    AutomaticLedgerQuickNotification.setFloatingEntryAppearance(
                        this,
                        call.argument<String>("style")!!,
                        call.argument<String>("shape")!!,
                        call.argument<Number>("opacity")!!.toDouble(),
                        call.argument<String>("title")!!,
                        call.argument<String>("backgroundColor")!!,
                        call.argument<String>("iconPngBase64"),
                    )
                    result.success(null)
                }
                "setColorOsCompatibilityEnabled" -> {
                    AutomaticLedgerQuickNotification.setColorOsCompatibilityEnabled(this, call.argument<Boolean>("enabled")!!)
                    result.success(null)
                }
                "setBackgroundKeepAliveEnabled" -> result.success(
                    BackgroundKeepAliveService.setEnabled(this, call.argument<Boolean>("enabled")!!),
                )
                "isBackgroundKeepAliveEnabled" -> result.success(BackgroundKeepAliveService.isEnabled(this))

                // Device services
                "pinReminder" -> result.success(NornelioDesktopShortcuts.pinReminder(this))
                "pinMetadata" -> result.success(
                    NornelioDesktopShortcuts.pinMetadata(
                        this,
                        call.argument<String>("spaceId").orEmpty(),
                        call.argument<String>("title").orEmpty(),
                        call.argument<ByteArray>("iconBytes") ?: ByteArray(0),
                    ),
                )
                "acceptDirectory" -> {
                    backupDirectoryResult = result
                    startActivityForResult(backups.directoryIntent(), BACKUP_DIRECTORY_REQUEST)
                }
                "scan" -> result.answer { backups.scan() }
                "copy" -> result.answer { backups.copy(call.argument<String>("uriString")!!).path }
                "extractVideo" -> result.answer {
                    MotionPhotoReader.extractVideo(
                        File(call.argument<String>("image")!!),
                        File(call.argument<String>("video")!!),
                    )?.path
                }
                "readToday" -> AndroidStepCounter.readToday(this) { reading ->
                    reading.fold(result::success) {
                        result.error((it as StepCounterException).reason, it.message, null)
                    }
                }
                "attachmentViewIntent" -> result.answer {
                    startActivity(
                        attachmentViewIntent(
                            this,
                            File(call.argument<String>("source")!!),
                            call.argument<String>("displayName")!!,
                            call.argument<String>("mimeType")!!,
                        ),
                    )
                    null
                }
                "open" -> result.answer { BackgroundProtectionSettings.open(this, call.argument<String>("setting")!!) }
                "accept" -> result.success(PrivacyConsent.accept(this))
                "isAccepted" -> result.success(PrivacyConsent.isAccepted(this))
                "report" -> result.answer { DiagnosticLog.report(this) }

                else -> result.notImplemented()
            }
        }
        sendLaunchExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sendLaunchExtras(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        passwordVault?.onActivityResult(requestCode, resultCode)
        acceptBackupDirectory(requestCode, resultCode, data)
    }

    /** Hands the extras that widgets, notifications and the ledger send this activity to Dart. */
    private fun sendLaunchExtras(intent: Intent?) {
        val extras = LAUNCH_EXTRAS.mapNotNull { key -> intent?.getStringExtra(key)?.let { key to it } }.toMap()
        if (extras.isNotEmpty()) appChannel?.invokeMethod("launchExtras", extras)
    }

    override fun onResume() {
        super.onResume()
        gravity?.setForeground(true)
    }

    override fun onPause() {
        gravity?.setForeground(false)
        super.onPause()
    }

    /** Tells Dart when a payment is captured, needs annotation, or capture is paused or resumed. */
    private fun registerLedgerReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val method = LEDGER_BROADCASTS[intent.action] ?: return
                val arguments = if (intent.hasExtra(AutomaticLedgerToggleReceiver.EXTRA_ENABLED)) {
                    mapOf("enabled" to intent.getBooleanExtra(AutomaticLedgerToggleReceiver.EXTRA_ENABLED, false))
                } else {
                    null
                }
                appChannel?.invokeMethod(method, arguments)
            }
        }
        val filter = IntentFilter().apply { LEDGER_BROADCASTS.keys.forEach(::addAction) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        disposers.add { unregisterReceiver(receiver) }
    }

    /** Answers the pending `acceptDirectory` call with the folder the picker returned. */
    private fun acceptBackupDirectory(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != BACKUP_DIRECTORY_REQUEST) return
        val pending = backupDirectoryResult ?: return
        backupDirectoryResult = null
        pending.answer { resultCode == RESULT_OK && data != null && backups.acceptDirectory(data) }
    }

    /** Replies with [block]'s value, or with an "error" reply carrying the message of what it threw. */
    private inline fun MethodChannel.Result.answer(block: () -> Any?) {
        val value = try {
            block()
        } catch (error: Exception) {
            return error("error", error.message, null)
        }
        success(value)
    }

    override fun onDestroy() {
        disposers.forEach { it() }
        disposers.clear()
        super.onDestroy()
    }

    companion object {
        const val APP_CHANNEL = "nornelio/app"
        private const val BACKUP_DIRECTORY_REQUEST = 4_107
        private val LAUNCH_EXTRAS = listOf(
            "homeWidgetKind",
            "homeWidgetAction",
            "automaticLedgerAction",
            "automaticLedgerRecordId",
            "nornelioFloatingScreenshotPath",
        )
        private val LEDGER_BROADCASTS = mapOf(
            PaymentEventQueue.ACTION_PAYMENT_CAPTURED to "automaticLedgerPaymentCaptured",
            PaymentEventQueue.ACTION_ANNOTATION_REQUIRED to "automaticLedgerAnnotationRequired",
            AutomaticLedgerToggleReceiver.ACTION_STATE_CHANGED to "automaticLedgerStateChanged",
        )
    }
}
