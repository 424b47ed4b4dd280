/*
 * Starts MainActivity and checks that its three bridges answer on their channels until the
 * activity is destroyed. It also checks that every id in AppResources names a resource with the
 * matching type and entry name.
 */
package com.almenix.absmedia

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithEachBridgeOnItsChannelAndDetachesThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        val calls = listOf(
            "com.example.absmedia/audio_engine" to "pause",
            "com.example.absmedia/audiofx" to "release",
            "app.absmedia/ringtone" to "canWriteSettings",
        )
        // Makes one call per channel. Each reply is read straight after send, so it must arrive
        // during send.
        fun replies() = calls.map { (channel, method) ->
            var reply: Any? = null
            messenger.send(channel, MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            })
            reply
        }
        assertEquals(listOf(true, true, true), replies())
        controller.destroy()
        // Destroying the activity cleans up the engine. After that no handler answers on any
        // channel, and each call comes back as notImplemented.
        assertEquals(List(3) { "notImplemented" }, replies())
    }

    @Test
    fun everyAppResourcesIdNamesAResourceOfItsType() {
        val resources = Robolectric.buildActivity(MainActivity::class.java).setup().get().resources
        for (type in AppResources::class.java.declaredClasses) for (field in type.declaredFields) {
            // The nested class's simple name must equal the resource type, and the field name must
            // equal the entry name, for example drawable and ic_notification.
            assertEquals(type.simpleName to field.name, resources.getResourceTypeName(field.getInt(null)) to resources.getResourceEntryName(field.getInt(null)))
        }
        assertTrue(resources.getDrawable(AppResources.drawable.ic_notification, null).intrinsicWidth > 0)
    }
}
