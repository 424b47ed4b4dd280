/*
 * Exposes ringtone actions to Flutter over one method channel: a call's name picks a branch, and
 * each branch answers exactly once through the channel's result. A set-ringtone call first copies
 * the source file into the device's Ringtones collection, using MediaStore columns on API 29+ and
 * a plain file copy plus a `_data` row below that. It then sets the default only if the
 * write-settings check passes. Every failure thrown inside a branch reaches one catch and is
 * reported as a channel error, so the Dart caller gets either a result map or an error, never
 * silence.
 */
package com.almenix.absmedia

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Flutter method channel bridge that copies an audio file into MediaStore with
 * the "is_ringtone" flag set and, when the `WRITE_SETTINGS` permission is
 * granted, points [RingtoneManager.TYPE_RINGTONE] at the new URI.
 *
 * [openWriteSettingsRequest] opens the system screen where that permission
 * can be granted.
 */
class RingtoneBridge(
    private val context: Context,
    private val activityProvider: () -> Activity?,
) {
    /**
     * Registers the method call handler for [CHANNEL] on the engine's binary messenger.
     */
    fun attach(engine: FlutterEngine) {
        // The handler runs once per incoming call; every branch either replies or throws, and
        // anything thrown from a branch or the helpers it calls is turned into the single
        // "ringtone_failed" error below.
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        /**
                         * `setAsRingtone(path, title)` — register the file in MediaStore AND try to set it
                         * as the device default ringtone. Returns a map with:
                         *  - `uri`: the resulting MediaStore URI (string),
                         *  - `setAsDefault`: `true` if [RingtoneManager.setActualDefaultRingtoneUri]
                         *    completed without throwing,
                         *  - `permissionRequired`: `true` if the default couldn't be set because the
                         *    WRITE_SETTINGS permission isn't granted.
                         */
                        "setAsRingtone" -> {
                            // A null or blank path, such as "  ", is rejected here with
                            // "missing_path", and the early return keeps saveAsRingtone from
                            // running.
                            val path = call.argument<String>("path")
                            // The title as given goes into the MediaStore TITLE column, while only
                            // its sanitised form is used to build the file name.
                            val title = call.argument<String>("title") ?: "Ringtone"
                            if (path.isNullOrBlank()) {
                                result.error("missing_path", "No source path supplied", null)
                                return@setMethodCallHandler
                            }
                            // saveAsRingtone throws if the source is missing or MediaStore refuses
                            // the row; those throws surface through the outer catch.
                            val outcome = saveAsRingtone(path, title)
                            result.success(outcome)
                        }

                        /**
                         * `canWriteSettings()` — true if the user already granted WRITE_SETTINGS.
                         */
                        "canWriteSettings" -> result.success(canWriteSettings())

                        /**
                         * `openWriteSettingsRequest()` — open the system settings screen where the user toggles
                         * "Permit modifying system settings" for this app.
                         */
                        "openWriteSettingsRequest" -> result.success(openWriteSettingsRequest())

                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    // A throwable with no message is reported as "unknown".
                    result.error("ringtone_failed", t.message ?: "unknown", null)
                }
            }
    }

    /**
     * Used both for the channel query and to decide in saveAsRingtone whether setting the default
     * is attempted at all.
     */
    private fun canWriteSettings(): Boolean = Settings.System.canWrite(context)

    /**
     * Returns false only when no activity is available or both launches throw; true means a
     * settings screen was started, not that the permission was granted. The package-specific
     * screen is tried first and the general screen is the fallback.
     */
    private fun openWriteSettingsRequest(): Boolean {
        val activity = activityProvider() ?: return false
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            activity.startActivity(intent)
            true
        } catch (e: Throwable) {
            try {
                val fallback = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(fallback)
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    /**
     * The MediaStore row is always created before the permission check, so the returned map
     * carries a usable uri even when the default cannot be set; `permissionRequired` is true only
     * when the check fails.
     */
    private fun saveAsRingtone(path: String, title: String): Map<String, Any?> {
        val src = File(path)
        // error() throws IllegalStateException, which the channel handler converts into
        // "ringtone_failed".
        if (!src.exists()) error("Source not found: $path")

        // ---------------------------------------------------------------
        // 1. Register the file in MediaStore with ringtone flags. We use
        //    the scoped-storage path on API 29+ and the legacy
        //    `_data`-path insert below that.
        // ---------------------------------------------------------------
        val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above the row is created first and the bytes are streamed into it.
            insertViaScopedStorage(src, title)
        } else {
            // Below API 29 the bytes are copied onto disk first and the row then points at that
            // file.
            insertViaLegacyStorage(src, title)
        }

        // ---------------------------------------------------------------
        // 2. Try to set it as the device default ringtone. This needs
        //    the runtime WRITE_SETTINGS permission. Without it we
        //    report `permissionRequired: true` instead.
        // ---------------------------------------------------------------
        if (!canWriteSettings()) {
            // The newly inserted row is kept in this case; only the default-ringtone step is
            // skipped.
            return mapOf(
                "uri" to contentUri.toString(),
                "setAsDefault" to false,
                "permissionRequired" to true,
            )
        }

        // `ok` is false only if the call throws; `permissionRequired` stays false in that case
        // because the permission check already passed.
        val ok = try {
            RingtoneManager.setActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_RINGTONE,
                contentUri,
            )
            true
        } catch (e: Throwable) {
            false
        }
        return mapOf(
            "uri" to contentUri.toString(),
            "setAsDefault" to ok,
            "permissionRequired" to false,
        )
    }

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.Q)
    private fun insertViaScopedStorage(src: File, title: String): Uri {
        val resolver = context.contentResolver
        // Targets the audio collection on the primary external volume; RELATIVE_PATH below places
        // the file in its Ringtones directory.
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val sanitisedTitle = sanitisedFileName(title)
        val mime = mimeFor(src.extension)

        // The millisecond suffix gives every call a new name, e.g. title "Bell" with an mp3 source
        // becomes "Bell-<current millis>.mp3", so repeated calls add separate rows instead of
        // replacing one.
        val baseName = sanitisedTitle + "-" + System.currentTimeMillis()
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$baseName.${src.extension}")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_RINGTONES,
            )
            // Marks the entry as a ringtone only, so it is flagged neither as notification, alarm
            // nor music.
            put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
            put(MediaStore.Audio.Media.IS_ALARM, 0)
            put(MediaStore.Audio.Media.IS_MUSIC, 0)
            // Kept pending while the bytes are written; cleared below.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
            put(MediaStore.Audio.Media.TITLE, title)
        }
        // A null from insert means no row was created, and the call fails before any bytes are
        // written.
        val inserted = resolver.insert(collection, values)
            ?: error("MediaStore insert failed")
        // `use` closes both streams even if the copy throws; a null output stream aborts with an
        // error.
        resolver.openOutputStream(inserted)?.use { out ->
            src.inputStream().use { it.copyTo(out) }
        } ?: error("Couldn't open MediaStore stream")

        // The same ContentValues is cleared and reused so the update changes only IS_PENDING and
        // does not rewrite the other columns.
        values.clear()
        values.put(MediaStore.Audio.Media.IS_PENDING, 0)
        resolver.update(inserted, values, null, null)
        return inserted
    }

    private fun insertViaLegacyStorage(src: File, title: String): Uri {
        // On API < 29, MediaStore accepts a literal `_data` path so
        // we copy the file into the device's Ringtones folder and
        // insert a row pointing at it.
        val target = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_RINGTONES,
        )
        // Creates the whole directory chain when the Ringtones folder does not exist yet.
        if (!target.exists()) target.mkdirs()
        // Uses the same name pattern as the scoped path: sanitised title, dash, current
        // milliseconds, then the source extension.
        val name = sanitisedFileName(title) + "-" + System.currentTimeMillis() + "." +
            src.extension
        val dest = File(target, name)
        // The copy finishes before the insert, so the path stored in DATA already holds the
        // complete file when the row appears.
        src.inputStream().use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DATA, dest.absolutePath)
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.MIME_TYPE, mimeFor(src.extension))
            put(MediaStore.Audio.Media.IS_RINGTONE, true)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            put(MediaStore.Audio.Media.IS_ALARM, false)
            put(MediaStore.Audio.Media.IS_MUSIC, false)
        }
        // getContentUriForPath may return null, in which case the general external audio URI is
        // used; a null insert result fails the call.
        return resolver.insert(
            MediaStore.Audio.Media.getContentUriForPath(dest.absolutePath)
                ?: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: error("MediaStore (legacy) insert failed")
    }

    private fun mimeFor(ext: String): String = when (ext.lowercase()) {
        "mp3" -> "audio/mpeg"
        "m4a", "aac" -> "audio/mp4"
        "ogg", "oga" -> "audio/ogg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        "opus" -> "audio/opus"
        else -> "audio/*"
    }

    companion object {
        /**
         * The Dart side must open a MethodChannel with this exact name for its calls to reach
         * attach's handler.
         */
        const val CHANNEL = "app.absmedia/ringtone"
    }
}

/**
 * Replace filesystem-unfriendly characters with `_`, collapse whitespace and
 * trim; falls back to "ringtone" when nothing is left.
 */
internal fun sanitisedFileName(input: String): String {
    // The character class covers backslash, slash, colon, asterisk, question mark, double quote,
    // angle brackets and pipe. For example, "My: Song  ?" becomes "My_ Song  _" after the first
    // replace and "My_ Song _" after whitespace is collapsed.
    val stripped = input.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .replace(Regex("\\s+"), " ")
        .trim()
    // Only an input that is empty or all whitespace falls back; "***" becomes "___", which is not
    // empty and is kept.
    return if (stripped.isEmpty()) "ringtone" else stripped
}
