// Stand-in for the Flutter engine's DartExecutor (the engine is not served); see README.
// It routes messages in-process: native handlers are looked up by channel name, and what the
// native side sends goes to the handler that plays the Dart side. Like the engine, it holds
// messages sent before that handler is set and delivers them when it is.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    fun interface DartHandler {
        fun onMessage(channel: String, message: MethodCall, reply: MethodChannel.Result?)
    }

    private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()
    private val held = ArrayList<Triple<String, MethodCall, MethodChannel.Result?>>()
    private var dart: DartHandler? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: MethodCall, reply: MethodChannel.Result?) {
        dart?.onMessage(channel, message, reply) ?: held.add(Triple(channel, message, reply))
    }

    /** Plays the Dart side: receives every message the native side sends. */
    fun setDartHandler(handler: DartHandler?) {
        dart = handler
        if (handler == null) return
        val pending = held.toList()
        held.clear()
        pending.forEach { (channel, message, reply) -> handler.onMessage(channel, message, reply) }
    }

    /** Plays the Dart side: calls [method] on [channel]; with no native handler it is not implemented. */
    fun invokeNative(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMessage(MethodCall(method, arguments), reply)
    }

    fun hasHandler(channel: String): Boolean = channel in handlers
}
