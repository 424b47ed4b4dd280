/*
 * Static wrappers that forward directly to one platform call each, for notification channels,
 * picture-in-picture parameters, audio focus, canvas clipping and foreground services. Four
 * methods have empty bodies. Each wrapped platform call exists only from API 26, so callers must
 * check the SDK level before using them.
 */
package com.almenix.absmedia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class PlaybackSystemApi {



    public static void describeChannel(NotificationChannel channel) {
        channel.setDescription("Controls for the currently-playing audio track.");
    }

    /**
     * This method and the three below have empty bodies, so calling them has no effect.
     */
    public static void noOpInit() {
    }


    public static void noOpStartup() {
    }

    public static void noOpTeardown() {
    }

    public static void noOpShutdown() {
    }


    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void showBadge(NotificationChannel channel){
        channel.setShowBadge(true);
    }


    public static void disableBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(false);
    }

    public static void disableChannelLights(NotificationChannel channel) {
        channel.enableLights(false);
    }


    public static NotificationChannel createPlaybackChannel() {
        // The id must match the one in getPlaybackChannel; changing only one makes that lookup
        // return null. The channel takes effect only after it is passed to
        // NotificationManager.createNotificationChannel.
        return new NotificationChannel(
                "app.absmedia.audio",
                "ABS Media playback",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public static NotificationChannel getPlaybackChannel(final NotificationManager mgr) {
        // Returns null when no channel with this id has been created.
        return mgr.getNotificationChannel("app.absmedia.audio");
    }



    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // Requests AUDIOFOCUS_GAIN; use the method below to give a different focus type.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilderWithType(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static AudioFocusRequest.Builder pauseWhenDucked(AudioFocusRequest.Builder builder) {
        // With this set, the system does not lower the volume on its own when ducking; the focus
        // listener is told of the loss and must pause playback itself.
        return builder.setWillPauseWhenDucked(true);
    }

    public static AudioFocusRequest.Builder copyFocusRequestBuilder(AudioFocusRequest request) {
        return new AudioFocusRequest.Builder(request);
    }

    public static void abandonFocus(AudioManager manager, AudioFocusRequest request) {
        // The request passed here must be the one used to gain focus.
        manager.abandonAudioFocusRequest(request);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static void startPlaybackService(Context context, Intent intent) {
        // A service started this way must call startForeground within the system's time limit, or
        // the system stops it.
        context.startForegroundService(intent);
    }

}
