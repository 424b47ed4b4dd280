package com.almenix.absmedia

import android.app.NotificationManager
import android.content.*
import android.media.AudioManager
import android.media.AudioManager.*
import android.util.Rational
import com.almenix.absmedia.PlaybackSystemApi.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackSystemApiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun playbackChannelIsMadeDescribedConfiguredAndFoundAgain() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNull(getPlaybackChannel(nm))
        val c = createPlaybackChannel().apply { enableVibration(true); setShowBadge(false); setBypassDnd(true); enableLights(true) }
        describeChannel(c); disableVibration(c); showBadge(c); disableBypassDnd(c); disableChannelLights(c)
        nm.createNotificationChannel(c)
        assertEquals(listOf("app.absmedia.audio", "ABS Media playback", NotificationManager.IMPORTANCE_LOW,
            "Controls for the currently-playing audio track.", false, true, false, false),
            getPlaybackChannel(nm).run { listOf(id, name, importance, description, shouldVibrate(), canShowBadge(), canBypassDnd(), shouldShowLights()) })
    }

    @Test fun focusRequestsBuildAndAbandonAndPipParamsBuild() {
        val r = pauseWhenDucked(newFocusRequestBuilder()).setOnAudioFocusChangeListener {}.build()
        val c = copyFocusRequestBuilder(r).build()
        val t = newFocusRequestBuilderWithType(AUDIOFOCUS_GAIN_TRANSIENT).build()
        assertEquals(listOf(AUDIOFOCUS_GAIN, true, AUDIOFOCUS_GAIN, true, AUDIOFOCUS_GAIN_TRANSIENT),
            listOf(r.focusGain, r.willPauseWhenDucked(), c.focusGain, c.willPauseWhenDucked(), t.focusGain))
        val am = app.getSystemService(AudioManager::class.java)
        abandonFocus(am, r)
        assertSame(r, shadowOf(am).lastAbandonedAudioFocusRequest)
        assertEquals(Rational(16, 9), newPipParamsBuilder().setAspectRatio(Rational(16, 9)).build().aspectRatio)
    }

    @Test fun startPlaybackServiceStartsItInTheForeground() {
        var fg: Intent? = null
        val i = Intent().setClassName(app, "app.absmedia.Playback")
        startPlaybackService(object : ContextWrapper(app) {
            override fun startForegroundService(s: Intent) = super.startForegroundService(s).also { fg = s }
        }, i)
        assertSame(i, fg)
        assertEquals(i.component, shadowOf(app).nextStartedService.component)
    }
}
