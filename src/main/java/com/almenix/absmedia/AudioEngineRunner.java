/*
 * Each run calls AbsAudioEngine.runDeferred.
 */
package com.almenix.absmedia;

public final class AudioEngineRunner implements Runnable {

    @Override
    public final void run() {
        AbsAudioEngine.runDeferred();
    }

}
