/*
 * Operations MusicService exposes to the bound module: playback control, queue and flag updates,
 * seeking and position, speed, mute and teardown. Three of them declare IllegalStateException,
 * which callers have to handle.
 */
package com.cybevio.listeners;

import com.cybevio.models.TrackQueue;

/**
 * What MusicService offers to MusicPlayerModule; handed out by MusicBinder.
 */
public interface IMusicServiceListener {

    void doPlayPause(String subscription, String function);

    void doUpdateQueue(TrackQueue trackQueue, String subscription);

    void doUpdateSubcription(String subscription);

    void doSkipNext();

    void doSkipPrevious();

    boolean isAudioPlaying();

    TrackQueue getTrackQueue();

    /**
     * Registers the module that receives IMusicServiceModuleListener callbacks.
     */
    void setIMusicServiceModuleListener(IMusicServiceModuleListener listener);

    void muteAudio(boolean shouldMute);

    int getAudioDuration() throws IllegalStateException;

    boolean seekTo(int millis) throws IllegalStateException;

    int getCurrentPosition();

    boolean clearMusicPlayer();

    void setSpeed(Float speed);

    void enteredRadioPage(boolean entered) throws IllegalStateException;
}
