/*
 * Acts as Flutter's Dart side in JVM tests. Its Dart handler records every message native sends
 * and answers each one with null. call invokes native channel methods and pumps Robolectric's main
 * looper until a result arrives. Only messages sent after construction are recorded. The companion
 * converts between org.json values and the maps, lists and numbers the codec uses.
 */
package com.nornelio.nornelio

import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side on an engine: calls native channels and records what native sends back. */
class DartSide(private val engine: FlutterEngine) {
    /**
     * Exactly one field is set, depending on which result callback fired.
     */
    data class Reply(val value: Any? = null, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false)

    /**
     * Holds channel and call pairs in arrival order, never cleared, so sent sees everything since
     * construction.
     */
    val received = ArrayList<Pair<String, MethodCall>>()

    init {
        AndroidKeyStoreProvider.register()
        engine.dartExecutor.setDartHandler { channel, message, reply ->
            received.add(channel to message)
            // Answering with null completes any result native is waiting for on its call.
            reply?.success(null)
        }
    }

    /** Sends one call and runs the main looper until it is answered. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Reply {
        var reply: Reply? = null
        engine.dartExecutor.invokeNative(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode = errorCode, errorMessage = errorMessage) }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        // idle runs the queued main-thread tasks, and the short sleep gives background threads
        // time to post a reply. The default limit is 20 seconds.
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply == null) Thread.sleep(5)
        }
        // error throws IllegalStateException, which fails the test with the channel and method
        // named.
        return reply ?: error("no reply to $channel $method within $timeoutMs ms")
    }

    /** The calls native sent on [channel], by method name. */
    fun sent(channel: String): List<MethodCall> = received.filter { it.first == channel }.map { it.second }

    companion object {
        /** Converts JSON to the maps, lists and numbers the Dart codec delivers. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            // The JSON null marker becomes Kotlin null. Longs that fit in an Int become Int, to
            // match the codec, so 5L becomes 5 while 3000000000L stays Long.
            JSONObject.NULL -> null
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }

        /**
         * Byte arrays become a size summary such as "<16 bytes>", so their content is never
         * compared. A Kotlin null becomes JSONObject.NULL.
         */
        fun toJson(value: Any?): Any? = when (value) {
            is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), toJson(v)) } }
            is Collection<*> -> JSONArray(value.map { toJson(it) })
            is ByteArray -> "<${value.size} bytes>"
            null -> JSONObject.NULL
            else -> value
        }
    }
}
