package com.almenix.absmedia

import android.app.AppOpsManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore.Audio.Media.*
import android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import java.io.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingtoneBridgeTest {
    private val a = act()
    private val app = RuntimeEnvironment.getApplication()
    private val cr = shadowOf(app.contentResolver)
    private val uri = Uri.withAppendedPath(getContentUri(VOLUME_EXTERNAL_PRIMARY), "1")
    private var updatesAtWrite = -1
    private val out = object : ByteArrayOutputStream() {
        override fun write(b: ByteArray, o: Int, l: Int) = super.write(b, o, l).also { updatesAtWrite = cr.updateStatements.size }
    }.also { cr.registerOutputStream(uri, it) }
    private fun call(m: String, x: Any? = null) = a.flutterEngine.dartExecutor.call(RingtoneBridge.CHANNEL, m, x)
    private fun set(p: String) = call("setAsRingtone", mapOf("path" to p, "title" to "Bell: 1"))
    private fun src() = File.createTempFile("tone", ".wav").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path
    private fun ops(m: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, m)
    private fun ringtone() = Settings.System.getString(app.contentResolver, Settings.System.RINGTONE)

    @Test fun setAsRingtoneCopiesIntoRingtonesAndSetsTheDefault() {
        ops(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("canWriteSettings"))
        assertEquals(mapOf("uri" to "$uri", "setAsDefault" to true, "permissionRequired" to false), set(src()))
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        val v = cr.insertStatements.single().contentValues
        assertTrue(v.getAsString(DISPLAY_NAME).matches(Regex("Bell_ 1-\\d+\\.wav")))
        assertEquals(mapOf(MIME_TYPE to "audio/wav", RELATIVE_PATH to "Ringtones", IS_RINGTONE to 1, IS_NOTIFICATION to 0,
            IS_ALARM to 0, IS_MUSIC to 0, IS_PENDING to 1, TITLE to "Bell: 1"), (v.keySet() - DISPLAY_NAME).associateWith { v[it] })
        val u = cr.updateStatements.single()
        assertEquals(listOf(0, uri, setOf(IS_PENDING), 0), listOf(updatesAtWrite, u.uri, u.contentValues.keySet(), u.contentValues[IS_PENDING]))
        assertEquals("$uri", ringtone())
    }

    @Test fun withoutWriteSettingsTheRowIsMadeAndPermissionIsRequired() {
        ops(AppOpsManager.MODE_ERRORED)
        assertEquals(false, call("canWriteSettings"))
        assertEquals(mapOf("uri" to "$uri", "setAsDefault" to false, "permissionRequired" to true), set(src()))
        assertEquals(3, out.size())
        assertNull(ringtone())
    }

    @Test fun openWriteSettingsRequestStartsTheSettingsScreenFromTheActivityElseFalse() {
        assertEquals(true, call("openWriteSettingsRequest"))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:${app.packageName}"), listOf(i.action, i.dataString))
        val e = FlutterEngine(app).also { RingtoneBridge(app) { null }.attach(it) }
        assertEquals(false, e.dartExecutor.call(RingtoneBridge.CHANNEL, "openWriteSettingsRequest"))
    }

    @Test fun sanitisedFileNameReplacesCollapsesTrimsAndFallsBack() {
        assertEquals(listOf("My_ Song _", "a_b_c_d_e_f_g_h_i_j", "___", "ringtone"),
            listOf(" My:  Song\t? ", "a\\b/c:d*e?f\"g<h>i|j", "***", " \n ").map(::sanitisedFileName))
    }

    @Test fun errorReplies() {
        assertEquals("missing_path:No source path supplied", set(" "))
        assertEquals("ringtone_failed:Source not found: /no.wav", set("/no.wav"))
        assertEquals("notImplemented", call("x"))
    }
}
