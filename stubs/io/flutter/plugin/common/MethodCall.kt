// Stand-in for the Flutter embedding's MethodCall (the engine is not served); see README.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The named argument of a map argument, or null when absent or when the argument is not a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
