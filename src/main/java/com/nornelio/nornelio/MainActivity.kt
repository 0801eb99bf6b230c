package com.nornelio.nornelio

import android.content.Intent
import cachet.plugins.health.HealthPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter host. Registers the native plugins, answers `nornelio/app` by handing each call to
 * the object that does the work, and passes the launch extras other components send to Dart.
 */
class MainActivity : FlutterFragmentActivity() {
    private val disposers = ArrayList<() -> Unit>()
    private var appChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(HealthPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        AppLockPlatformPlugin(this, messenger).also { disposers.add(it::dispose) }
        PdfRuntimePlugin(this, messenger)
        SystemFontPlugin(this, messenger).also { disposers.add(it::dispose) }
        MediaWorkerPlugin(this, messenger).also { disposers.add(it::dispose) }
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

                // Habit review and focus

                // Automatic ledger

                // Device services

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

    /** Hands the extras that widgets, notifications and the ledger send this activity to Dart. */
    private fun sendLaunchExtras(intent: Intent?) {
        val extras = LAUNCH_EXTRAS.mapNotNull { key -> intent?.getStringExtra(key)?.let { key to it } }.toMap()
        if (extras.isNotEmpty()) appChannel?.invokeMethod("launchExtras", extras)
    }

    override fun onDestroy() {
        disposers.forEach { it() }
        disposers.clear()
        super.onDestroy()
    }

    companion object {
        const val APP_CHANNEL = "nornelio/app"
        private val LAUNCH_EXTRAS = listOf(
            "homeWidgetKind",
            "homeWidgetAction",
            "automaticLedgerAction",
            "automaticLedgerRecordId",
            "nornelioFloatingScreenshotPath",
        )
    }
}
