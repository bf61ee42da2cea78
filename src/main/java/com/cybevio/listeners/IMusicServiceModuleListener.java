/*
 * Each callback carries the index of the track it concerns, except onBounded, which passes the
 * queue when a binding is made.
 */
package com.cybevio.listeners;

import com.cybevio.models.TrackQueue;

/**
 * Playback callbacks from MusicService to MusicPlayerModule, which turns them into JS events.
 */
public interface IMusicServiceModuleListener {

    void onPlaying(int id);

    void onPaused(int id);

    void onSkipNext(int id);

    void onSkipPrevious(int id);

    void onAudioCompleted(int id);

    void onBounded(TrackQueue trackQueue);
}
