/*
 * Creates the API 26 bridge by reflection on its class name; failures propagate to the caller.
 */
package cachet.plugins.health

import android.content.Context

object HealthConnectBridgeFactory {
    fun create(context: Context): HealthConnectBridge {
        return Class.forName("cachet.plugins.health.HealthConnectBridgeApi26")
            .getConstructor(Context::class.java)
            .newInstance(context) as HealthConnectBridge
    }
}
