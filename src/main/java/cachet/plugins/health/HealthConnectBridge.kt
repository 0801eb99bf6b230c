/*
 * Backend contract: the plugin sets or clears the activity, forwards channel calls, and disposes
 * it.
 */
package cachet.plugins.health

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface HealthConnectBridge {
    fun setActivity(activity: Activity?)
    fun handle(call: MethodCall, result: MethodChannel.Result)
    fun dispose()
}
