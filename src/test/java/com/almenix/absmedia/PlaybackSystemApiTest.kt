/*
 * Exercises the PlaybackSystemApi helpers: the playback notification channel, audio focus request
 * builders, picture-in-picture params and starting the playback service. Each test calls the
 * helpers on real platform objects. It then reads the result back from the object or from its
 * Robolectric shadow.
 */
package com.almenix.absmedia

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
import android.util.Rational
import com.almenix.absmedia.PlaybackSystemApi.abandonFocus
import com.almenix.absmedia.PlaybackSystemApi.copyFocusRequestBuilder
import com.almenix.absmedia.PlaybackSystemApi.createPlaybackChannel
import com.almenix.absmedia.PlaybackSystemApi.describeChannel
import com.almenix.absmedia.PlaybackSystemApi.disableBypassDnd
import com.almenix.absmedia.PlaybackSystemApi.disableChannelLights
import com.almenix.absmedia.PlaybackSystemApi.disableVibration
import com.almenix.absmedia.PlaybackSystemApi.getPlaybackChannel
import com.almenix.absmedia.PlaybackSystemApi.newFocusRequestBuilder
import com.almenix.absmedia.PlaybackSystemApi.newFocusRequestBuilderWithType
import com.almenix.absmedia.PlaybackSystemApi.newPipParamsBuilder
import com.almenix.absmedia.PlaybackSystemApi.pauseWhenDucked
import com.almenix.absmedia.PlaybackSystemApi.showBadge
import com.almenix.absmedia.PlaybackSystemApi.startPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackSystemApiTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test fun playbackChannelIsMadeDescribedConfiguredAndFoundAgain() {
        val notificationManager = application.getSystemService(NotificationManager::class.java)!!
        // No channel exists before one is created, so the lookup returns null.
        assertNull(getPlaybackChannel(notificationManager))
        val channel = createPlaybackChannel()
            .apply { enableVibration(true); setShowBadge(false); setBypassDnd(true); enableLights(true) }
        describeChannel(channel); disableVibration(channel); showBadge(channel); disableBypassDnd(channel)
        disableChannelLights(channel)
        notificationManager.createNotificationChannel(channel)
        // The expected values are id, name, importance and description, then vibration, badge, DND
        // bypass and lights, read from the registered channel.
        assertEquals(listOf("app.absmedia.audio", "ABS Media playback", NotificationManager.IMPORTANCE_LOW,
            "Controls for the currently-playing audio track.", false, true, false, false),
            getPlaybackChannel(notificationManager).run {
                listOf(id, name, importance, description, shouldVibrate(), canShowBadge(), canBypassDnd(), shouldShowLights())
            })
    }

    @Test fun focusRequestsBuildAndAbandonAndPipParamsBuild() {
        // The listener is set before build() because the platform builder requires one once
        // pausing when ducked is set.
        val request = pauseWhenDucked(newFocusRequestBuilder()).setOnAudioFocusChangeListener {}.build()
        // The copy keeps the focus gain and the pause-when-ducked flag of the request it was made
        // from.
        val copied = copyFocusRequestBuilder(request).build()
        val transient = newFocusRequestBuilderWithType(AUDIOFOCUS_GAIN_TRANSIENT).build()
        assertEquals(listOf(AUDIOFOCUS_GAIN, true, AUDIOFOCUS_GAIN, true, AUDIOFOCUS_GAIN_TRANSIENT),
            listOf(request.focusGain, request.willPauseWhenDucked(), copied.focusGain, copied.willPauseWhenDucked(),
                transient.focusGain))
        val audioManager = application.getSystemService(AudioManager::class.java)
        abandonFocus(audioManager, request)
        // The shadow's last abandoned request is the very object that was passed in, so
        // abandonFocus hands it on rather than building another.
        assertSame(request, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals(Rational(16, 9), newPipParamsBuilder().setAspectRatio(Rational(16, 9)).build().aspectRatio)
    }

    @Test fun startPlaybackServiceStartsItInTheForeground() {
        var foregroundIntent: Intent? = null
        val serviceIntent = Intent().setClassName(application, "app.absmedia.Playback")
        // The wrapper records the intent given to startForegroundService after passing it on, so
        // the test sees which start method the helper used.
        startPlaybackService(object : ContextWrapper(application) {
            override fun startForegroundService(service: Intent) =
                super.startForegroundService(service).also { foregroundIntent = service }
        }, serviceIntent)
        assertSame(serviceIntent, foregroundIntent)
        // The shadow application also registers the start, with the same component.
        assertEquals(serviceIntent.component, shadowOf(application).nextStartedService.component)
    }
}
