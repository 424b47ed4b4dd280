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
    private val cr = app.contentResolver
    private val u = Uri.parse("${getContentUri(VOLUME_EXTERNAL_PRIMARY)}/1")
    private val uri = "$u"
    private fun row() = cr.query(u, null, null, null, null)!!
        .use { c -> c.moveToFirst(); List(c.columnCount) { c.getColumnName(it) to c.getString(it) }.toMap() }
    // The row is in Robolectric's media provider; the bytes come here.
    private var pending: String? = null
    private val out = object : ByteArrayOutputStream() {
        override fun write(b: ByteArray, o: Int, l: Int) { pending = row()[IS_PENDING]; super.write(b, o, l) }
    }.also { shadowOf(cr).registerOutputStream(u, it) }
    private fun call(m: String, x: Any? = null) = a.flutterEngine.dartExecutor.call(RingtoneBridge.CHANNEL, m, x)
    private fun set(p: String) = call("setAsRingtone", mapOf("path" to p, "title" to "Bell:1"))
    private fun src() = File.createTempFile("tone", ".mp3").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path
    private fun ops(m: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, m)
    private fun ringtone() = Settings.System.getString(cr, Settings.System.RINGTONE)

    @Test fun setAsRingtoneCopiesIntoRingtonesAndSetsTheDefault() {
        ops(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("canWriteSettings"))
        assertEquals(mapOf("uri" to uri, "setAsDefault" to true, "permissionRequired" to false), set(src()))
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        val r = row()
        assertTrue(r[DISPLAY_NAME]!!.matches(Regex("Bell_1-\\d+\\.mp3")))
        assertEquals(listOf("audio/mpeg", "Ringtones", "1", "0", "0", "0", "0", "Bell:1", "1"),
            listOf(MIME_TYPE, RELATIVE_PATH, IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, IS_MUSIC, IS_PENDING, TITLE).map { r[it] } + pending)
        assertEquals(uri, ringtone())
    }

    @Test fun withoutWriteSettingsPermissionIsRequired() {
        ops(AppOpsManager.MODE_ERRORED)
        assertEquals(false, call("canWriteSettings"))
        assertEquals(mapOf("uri" to uri, "setAsDefault" to false, "permissionRequired" to true), set(src()))
        assertEquals(3, out.size())
        assertNull(ringtone())
    }

    @Test fun openWriteSettingsRequestStartsSettingsElseFalse() {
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
