/*
 * Connects the flutter_health method channel to a Health Connect bridge. Engine attachment stores
 * the application context and installs the handler; activity attachment creates the bridge when
 * possible and passes it the activity. Each call is rejected below Android 8.0 or without a
 * context, and otherwise handed to the bridge, which is created on demand if still missing.
 * Configuration-change detach and reattach run the normal activity paths, so one bridge persists
 * until engine detachment disposes it.
 */
package cachet.plugins.health

import android.app.Activity
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HealthPlugin : MethodChannel.MethodCallHandler, ActivityAware, FlutterPlugin {
    private companion object {
        const val CHANNEL_NAME = "flutter_health"
        /**
         * Reported as the SDK status for getHealthConnectSdkStatus below Android 8.0.
         */
        const val SDK_UNAVAILABLE = 1
    }

    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var activity: Activity? = null
    private var bridge: HealthConnectBridge? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        bridge?.dispose()
        bridge = null
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(
            call: MethodCall,
            result: MethodChannel.Result
    ) {
        // Below Android 8.0 only the status query succeeds; every other method gets an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (call.method == "getHealthConnectSdkStatus") {
                result.success(SDK_UNAVAILABLE)
            } else {
                result.error(
                    "UNSUPPORTED_ANDROID_VERSION",
                    "Health Connect requires Android 8.0 or later.",
                    null
                )
            }
            return
        }
        val appContext = this.context
        if (appContext == null) {
            result.error("NO_CONTEXT", "Health plugin is not attached to an Android context.", null)
            return
        }
        try {
            // Made on attaching to an activity, or on the first call when none is attached.
            val currentBridge = bridge ?: HealthConnectBridgeFactory.create(appContext).also {
                it.setActivity(activity)
                bridge = it
            }
            currentBridge.handle(call, result)
        } catch (error: Exception) {
            // Catches reflection failures from the factory and synchronous bridge errors;
            // coroutine failures are answered inside the bridge.
            result.error("HEALTH_CONNECT_ERROR", error.message, null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The bridge is made here rather than on the first call, so the permission launcher is
        // registered while the activity is attached.
        if (bridge == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null context leaves the bridge null, so it is created on the first method call
            // instead.
            bridge = context?.let(HealthConnectBridgeFactory::create)
        }
        bridge?.setActivity(activity)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
        // Clears the launcher, so permission requests report NO_ACTIVITY until an activity is
        // attached again.
        bridge?.setActivity(null)
    }
}
