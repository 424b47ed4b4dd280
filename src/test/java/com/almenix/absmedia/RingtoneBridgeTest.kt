/*
 * Drives RingtoneBridge over its method channel as the Dart side would, with Robolectric's media
 * provider, content resolver and AppOps shadows behind it. setAsRingtone must copy the source
 * bytes into a new ringtone row that stays pending while it is written. It must also set the
 * system default only when the write-settings app op is allowed. Other tests cover the settings
 * request, file-name sanitising and error replies. The output stream for the first row is
 * registered when the test instance is built, so it is in place before any copy.
 */
package com.almenix.absmedia

import android.app.AppOpsManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingtoneBridgeTest {
    /**
     * JUnit builds a new instance for each test, so every field here, the registered stream
     * included, is fresh each time.
     */
    private val activity = startMainActivity()
    private val application = RuntimeEnvironment.getApplication()
    private val contentResolver = application.contentResolver
    // The first row that the bridge inserts into Robolectric's media provider.
    private val ringtoneUri = Uri.parse("${Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1")
    private val ringtoneUriString = "$ringtoneUri"

    /**
     * Maps each column name to its text, so flags read as "1" or "0"; a null cursor fails the !!
     * at once.
     */
    private fun ringtoneRow() = contentResolver.query(ringtoneUri, null, null, null, null)!!.use { cursor ->
        cursor.moveToFirst()
        List(cursor.columnCount) { cursor.getColumnName(it) to cursor.getString(it) }.toMap()
    }

    // The row is in Robolectric's media provider; the copied bytes come here, and the row's
    // IS_PENDING is read while they are written.
    private var pendingWhileCopying: String? = null
    /**
     * Registered for ringtoneUri, so the bridge copies into this buffer; each chunk write first
     * samples IS_PENDING, and the last sample is kept.
     */
    private val copiedBytes = object : ByteArrayOutputStream() {
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            pendingWhileCopying = ringtoneRow()[Media.IS_PENDING]
            super.write(bytes, offset, length)
        }
    }.also { shadowOf(contentResolver).registerOutputStream(ringtoneUri, it) }

    /**
     * The tests expect a reply as the success value, as "code:message" for an error, or as
     * "notImplemented".
     */
    private fun callRingtone(method: String, arguments: Any? = null) =
        activity.flutterEngine.dartExecutor.callAsDartSide(RingtoneBridge.CHANNEL, method, arguments)

    /**
     * The colon checks sanitising: the file becomes Bell_1-<digits>.mp3 while TITLE keeps Bell:1.
     */
    private fun setAsRingtone(path: String) = callRingtone("setAsRingtone", mapOf("path" to path, "title" to "Bell:1"))

    private fun sourceFile() = File.createTempFile("tone", ".mp3").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    /**
     * The canWriteSettings reply and whether the default gets set both follow this app-op mode.
     */
    private fun setWriteSettingsMode(mode: Int) = shadowOf(application.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.packageName, mode)

    private fun defaultRingtone() = Settings.System.getString(contentResolver, Settings.System.RINGTONE)

    @Test fun setAsRingtoneCopiesIntoRingtonesAndSetsTheDefault() {
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, callRingtone("canWriteSettings"))
        assertEquals(mapOf("uri" to ringtoneUriString, "setAsDefault" to true, "permissionRequired" to false),
            setAsRingtone(sourceFile()))
        assertArrayEquals(byteArrayOf(1, 2, 3), copiedBytes.toByteArray())
        val row = ringtoneRow()
        assertTrue(row[Media.DISPLAY_NAME]!!.matches(Regex("Bell_1-\\d+\\.mp3")))
        // In order: MIME type, folder, ringtone 1, the other three flags 0, IS_PENDING 0
        // afterwards, the raw title, then the "1" sampled mid-copy.
        assertEquals(listOf("audio/mpeg", "Ringtones", "1", "0", "0", "0", "0", "Bell:1", "1"),
            listOf(Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM,
                Media.IS_MUSIC, Media.IS_PENDING, Media.TITLE).map { row[it] } + pendingWhileCopying)
        assertEquals(ringtoneUriString, defaultRingtone())
    }

    /**
     * Errored mode still copies all three bytes and returns the uri, but leaves the default unset
     * and asks for permission.
     */
    @Test fun withoutWriteSettingsPermissionIsRequired() {
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED)
        assertEquals(false, callRingtone("canWriteSettings"))
        assertEquals(mapOf("uri" to ringtoneUriString, "setAsDefault" to false, "permissionRequired" to true),
            setAsRingtone(sourceFile()))
        assertEquals(3, copiedBytes.size())
        assertNull(defaultRingtone())
    }

    @Test fun openWriteSettingsRequestStartsSettingsElseFalse() {
        assertEquals(true, callRingtone("openWriteSettingsRequest"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:${application.packageName}"),
            listOf(started.action, started.dataString))
        // A bridge whose activity provider has no activity.
        val engine = FlutterEngine(application).also { RingtoneBridge(application) { null }.attach(it) }
        // With no activity nothing can be started, so the reply is false, not an error.
        assertEquals(false, engine.dartExecutor.callAsDartSide(RingtoneBridge.CHANNEL, "openWriteSettingsRequest"))
    }

    @Test fun sanitisedFileNameReplacesCollapsesTrimsAndFallsBack() {
        // " My:  Song\t? " is trimmed, : and ? become _, and each whitespace run becomes one
        // space; "***" stays three underscores; blank input becomes "ringtone".
        assertEquals(listOf("My_ Song _", "a_b_c_d_e_f_g_h_i_j", "___", "ringtone"),
            listOf(" My:  Song\t? ", "a\\b/c:d*e?f\"g<h>i|j", "***", " \n ").map(::sanitisedFileName))
    }

    @Test fun errorReplies() {
        // A blank path gives missing_path; a path with no file behind it gives ringtone_failed
        // naming that path.
        assertEquals("missing_path:No source path supplied", setAsRingtone(" "))
        assertEquals("ringtone_failed:Source not found: /no.wav", setAsRingtone("/no.wav"))
        assertEquals("notImplemented", callRingtone("x"))
    }
}
