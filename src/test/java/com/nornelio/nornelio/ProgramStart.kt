package com.nornelio.nornelio

import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The program's start: boots MainActivity on the Flutter stand-in, sends the one call given by
 * -Dchannel, -Dmethod and -Dargs (JSON) as the Dart side would, and prints the reply and every
 * call the native side sent to Dart. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        val channel = System.getProperty("channel") ?: MainActivity.APP_CHANNEL
        val method = System.getProperty("method") ?: "none"
        val arguments = System.getProperty("args")?.takeIf { it.isNotBlank() }?.let { DartSide.fromJson(JSONTokener(it).nextValue()) }
        val reply = dart.call(channel, method, arguments)
        println("reply: " + when {
            reply.notImplemented -> "notImplemented"
            reply.errorCode != null -> "error ${reply.errorCode}: ${reply.errorMessage}"
            else -> "success ${DartSide.toJson(reply.value)}"
        })
        dart.received.forEach { (name, call) -> println("to Dart: $name ${call.method} ${DartSide.toJson(call.arguments)}") }
    }
}
