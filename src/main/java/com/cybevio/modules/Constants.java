/*
 * Groups the string constants that the player module and MusicService share: a preferences key,
 * the intent actions for media control, playback status labels and the bundle key for a track
 * queue.
 */
package com.cybevio.modules;

public interface Constants {

    interface Preference {
        String CURRENT_SONG = "currentSong";
    }
    interface MediaAction {
        String PLAY  = "action_play";
        String PAUSE = "action_pause";
        String UPDATE_QUEUE = "action_update_queue";
        String SKIP_NEXT = "action_skip_next";
        String SKIP_PREVIOUS = "action_skip_previous";
    }

    interface PlayerStatus {
        String PLAYING = "Playing";
        String PAUSED = "Paused";
        String STOPPED = "Stopped";
    }

    interface BundleKey {
        String BUNDLE_TRACK_QUEUE = "bundle_track_queue";
    }
}
