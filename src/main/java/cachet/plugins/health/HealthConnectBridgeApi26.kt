/*
 * Serves four channel methods from Health Connect, restricted to reading step counts. Permission
 * checks and step aggregation run as coroutines on the main thread, in a scope that dispose
 * cancels. requestAuthorization stores its Result and launches the contract registered in
 * setActivity, whose callback replies and clears it, so a ComponentActivity must be set first. The
 * client is created lazily on the first permission check or step query.
 */
package cachet.plugins.health

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HealthConnectBridgeApi26(private val context: Context) : HealthConnectBridge {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; each launch also
     * catches its own exceptions and replies with an error.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Pending requestAuthorization reply, answered by the launcher callback; null when no request
     * is waiting.
     */
    private var permissionResult: MethodChannel.Result? = null
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    override fun setActivity(activity: Activity?) {
        // A non-ComponentActivity or null leaves no launcher, so requestAuthorization reports
        // NO_ACTIVITY. Registered on the activity's registry by key, which, unlike
        // registerForActivityResult, is allowed after the activity has started.
        val componentActivity = activity as? ComponentActivity
        permissionLauncher =
            componentActivity?.activityResultRegistry?.register(
                "flutter_health_permissions",
                PermissionController.createRequestPermissionResultContract()
            ) { granted ->
                permissionResult?.success(granted.toList())
                // A Result accepts only one reply, so clearing it stops a later callback from
                // answering it again.
                permissionResult = null
            }
    }

    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getHealthConnectSdkStatus" ->
                result.success(HealthConnectClient.getSdkStatus(context))
            "hasPermissions" -> hasStepPermission(call, result)
            "requestAuthorization" -> requestStepPermission(call, result)
            "getTotalStepsInInterval" -> getTotalSteps(call, result)
            else -> result.notImplemented()
        }
    }

    private fun hasStepPermission(call: MethodCall, result: MethodChannel.Result) {
        // Any requested type other than STEPS, or a missing types list, reports false without
        // asking Health Connect.
        if (!requestsOnlySteps(call)) {
            result.success(false)
            return
        }
        scope.launch {
            try {
                val granted = client.permissionController.getGrantedPermissions()
                result.success(stepReadPermission in granted)
            } catch (error: Exception) {
                result.error("HEALTH_CONNECT_ERROR", error.message, null)
            }
        }
    }

    private fun requestStepPermission(call: MethodCall, result: MethodChannel.Result) {
        if (!requestsOnlySteps(call)) {
            // Never expand the authorization surface; only steps are accepted.
            result.success(false)
            return
        }
        val launcher = permissionLauncher
        if (launcher == null) {
            result.error("NO_ACTIVITY", "Health permission requires an active Android activity.", null)
            return
        }
        permissionResult = result
        // No reply here; the result arrives through the callback registered in setActivity.
        launcher.launch(setOf(stepReadPermission))
    }

    private fun getTotalSteps(call: MethodCall, result: MethodChannel.Result) {
        val startMillis = call.argument<Long>("startTime")
        val endMillis = call.argument<Long>("endTime")
        // Times are epoch milliseconds; for example, startTime 0 and endTime 86400000 aggregate
        // the first day of 1970 in UTC.
        if (startMillis == null || endMillis == null) {
            result.error("INVALID_ARGUMENTS", "Step sync requires a start and end time.", null)
            return
        }
        scope.launch {
            try {
                val response =
                    client.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter =
                                TimeRangeFilter.between(
                                    Instant.ofEpochMilli(startMillis),
                                    Instant.ofEpochMilli(endMillis)
                                )
                        )
                    )
                // The aggregate is null when no steps are recorded in the range, which replies
                // null; a Long total is narrowed to Int.
                result.success(response[StepsRecord.COUNT_TOTAL]?.toInt())
            } catch (error: Exception) {
                result.error("HEALTH_CONNECT_ERROR", error.message, null)
            }
        }
    }

    private fun requestsOnlySteps(call: MethodCall): Boolean {
        val types = call.argument<List<String>>("types") ?: return false
        // A missing list is false, but an empty list passes because all is true on no elements;
        // ["STEPS", "STEPS"] passes and ["STEPS", "HEART_RATE"] fails.
        return types.all { it == "STEPS" }
    }

    override fun dispose() {
        // Cancelling stops running permission checks and step queries; the launcher reference is
        // dropped so later requests report NO_ACTIVITY.
        scope.cancel()
        permissionLauncher = null
        permissionResult = null
    }

    private companion object {
        val stepReadPermission: String = HealthPermission.getReadPermission(StepsRecord::class)
    }
}
