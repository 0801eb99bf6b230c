// Stand-in for the Flutter embedding's MethodChannel (the engine is not served); see README.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Like the engine, an exception thrown by the handler answers the call as an error.
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { call, reply ->
                try {
                    h.onMethodCall(call, reply)
                } catch (error: RuntimeException) {
                    reply.error("error", error.message, null)
                }
            }
        })
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}
