// Stand-in for the Flutter embedding's BinaryMessenger (the engine is not served); see README.
// Messages are routed in-process as method calls instead of encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: MethodCall, reply: MethodChannel.Result)
    }

    /** Registers the native side's handler for [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MessageHandler?)

    /** Sends [message] from the native side to the Dart side; [reply] receives its answer. */
    fun send(channel: String, message: MethodCall, reply: MethodChannel.Result?)
}
