package com.almenix.absmedia

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

// Helpers that the bridge tests share.

/** Sends a method call as the Dart side would; returns the reply, an error as "code:message". */
fun BinaryMessenger.callAsDartSide(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode:$errorMessage" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}

/** Starts MainActivity, which attaches every bridge to its Flutter engine. */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
