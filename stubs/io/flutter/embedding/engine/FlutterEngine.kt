// Stand-in for the Flutter engine (not served; no Dart VM runs here); see README.
// It holds the in-process messenger and the registered plugins.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Wires plugins to one in-process messenger; destroy detaches activity-aware plugins before
 * removing all.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = ArrayList<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        // A second plugin of a registered class is added again here; Flutter's engine skips it.
        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun has(type: Class<out FlutterPlugin>): Boolean = added.any { type.isInstance(it) }

        fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity)
            activityBinding = binding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun detachFromActivity() {
            activityBinding = null
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }

        fun removeAll() {
            added.forEach { it.onDetachedFromEngine(binding) }
            added.clear()
        }
    }

    fun destroy() {
        plugins.detachFromActivity()
        plugins.removeAll()
    }
}
