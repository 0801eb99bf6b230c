// Stand-in for the Flutter embedding's EventChannel (the engine is not served); see README.
// The Dart side listens with the method "listen" and stops with "cancel"; events reach it as
// the calls "event", "error" and "endOfStream" on the same channel.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        val sink = object : EventSink {
            override fun success(event: Any?) = messenger.send(name, MethodCall("event", event), null)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                messenger.send(name, MethodCall("error", listOf(errorCode, errorMessage, errorDetails)), null)
            override fun endOfStream() = messenger.send(name, MethodCall("endOfStream", null), null)
        }
        messenger.setMessageHandler(name) { call, reply ->
            when (call.method) {
                "listen" -> { handler.onListen(call.arguments, sink); reply.success(null) }
                "cancel" -> { handler.onCancel(call.arguments); reply.success(null) }
                else -> reply.notImplemented()
            }
        }
    }
}
