/*
 * Each test starts with the example queue already playing from library and inspects MusicService
 * directly: the saved currentSong preference, the foreground notification and its actions,
 * advancing after a finished track, audio focus changes, rebinding and clearing. playFor advances
 * the main looper clock so the player's completion at 180000 ms and the service's delayed saves
 * run. tap sends a notification action's PendingIntent and then delivers it.
 */
package com.cybevio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybevio.AndroidHost;
import com.cybevio.MainActivity;
import com.cybevio.R;
import com.facebook.react.bridge.NativeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** MusicService's own jobs: saving the song, notification, auto-advance, focus, bind and clear. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private JSONObject queue;
    private AndroidHost host;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        queue = AndroidHost.readQueue("example/queue.json");
        host = new AndroidHost(queue);
        host.play(queue, "library");
        service = host.service.get();
    }

    /**
     * The notification last passed to startForeground, so it reflects the latest playback state.
     */
    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a notification action, which reaches onStartCommand. */
    private void tap(int action) throws Exception {
        // Actions 0, 1 and 2 are previous, play or pause, and next.
        notification().actions[action].actionIntent.send();
        host.deliver();
    }

    @Test
    public void theCurrentSongIsSavedAndRestored() throws Exception {
        // After a seek to 42000 ms and one second of looper time, currentSong holds the position,
        // the track index, the track title as chapterName and the album as title.
        host.module.seekAudio(42000);
        host.deliver();
        host.module.getCurrentAudioPosition(new AndroidHost.Reply(), new AndroidHost.Reply());
        playFor(1000);
        JSONObject saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(application).getString("currentSong", null));
        assertEquals(42000, saved.getInt("currentAudioPosition"));
        assertEquals(0, saved.getInt("currentTrackPosition"));
        assertEquals("Sunrise", saved.getString("chapterName"));
        assertEquals("Morning Sessions", saved.getString("title"));
        assertEquals(AndroidHost.TRACK_MILLIS, saved.getInt("currentAudioDuration"));

        // Reloading the same queue resumes at the saved 42000 ms; a second reload starts at 0.
        host.module.loadAudioTrack(new NativeMap(queue), "library", "true");
        host.deliver();
        assertEquals(42000, host.player.getCurrentPositionRaw());
        host.module.loadAudioTrack(new NativeMap(queue), "library", "true");
        host.deliver();
        assertEquals(0, host.player.getCurrentPositionRaw());
    }

    @Test
    public void thePlaybackNotificationShowsTheTrack() throws Exception {
        Notification notification = notification();
        // The notification uses NOTIFICATION_CHANNEL under the app's name, and its text joins
        // artist and album with a dash.
        assertEquals("NOTIFICATION_CHANNEL", notification.getChannelId());
        assertEquals("Cybevio", application.getSystemService(NotificationManager.class)
                .getNotificationChannel("NOTIFICATION_CHANNEL").getName());
        assertEquals("Sunrise", shadowOf(notification).getContentTitle());
        assertEquals("The Cybevio Trio - Morning Sessions", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        assertEquals("Previous", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals(R.drawable.ic_pause_white_24px, notification.actions[1].getIcon().getResId());
        assertEquals("Next", notification.actions[2].title);
        // Tapping the notification body opens MainActivity with the navigateToLibrary action.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("navigateToLibrary", opened.getAction());
    }

    @Test
    public void notificationActionsControlPlayback() throws Exception {
        // Pause flips action 1's title to Play; next and previous then move the index by one.
        tap(1);
        assertFalse(service.isAudioPlaying());
        assertEquals("Play", notification().actions[1].title);
        tap(1);
        assertTrue(service.isAudioPlaying());
        tap(2);
        assertEquals(1, service.getTrackQueue().getCurrentTrackPosition());
        tap(0);
        assertEquals(0, service.getTrackQueue().getCurrentTrackPosition());
    }

    @Test
    public void theFalseFlagsBlockNotificationPlayAndSkips() throws Exception {
        // With function false the play action leaves playback stopped; with subscription false
        // neither next nor a finished track moves the position off 0.
        host.module.playPauseAudio("true", "false", new AndroidHost.Reply(), new AndroidHost.Reply());
        tap(1);
        assertFalse(service.isAudioPlaying());

        host.module.updatesubscription("false");
        tap(2);
        assertEquals(0, service.getTrackQueue().getCurrentTrackPosition());
        host.module.playPauseAudio("false", "play", new AndroidHost.Reply(), new AndroidHost.Reply());
        // A full track length gives completion the chance to advance, and the position staying at
        // 0 shows it did not.
        playFor(AndroidHost.TRACK_MILLIS);
        assertEquals(0, service.getTrackQueue().getCurrentTrackPosition());
    }

    @Test
    public void aFinishedTrackAdvancesToTheNextUntilTheLast() throws Exception {
        // One track length finishes track 0: a finished event for index 0 is sent and playback
        // continues at index 1.
        playFor(AndroidHost.TRACK_MILLIS);
        assertTrue(host.events.stream().anyMatch(e -> e.optString("status").equals("finished") && e.optInt("index") == 0));
        assertEquals(1, service.getTrackQueue().getCurrentTrackPosition());
        assertTrue(service.isAudioPlaying());

        host.module.skipToNext(new AndroidHost.Reply(), new AndroidHost.Reply());
        host.deliver();
        // At the last index a finished track does not wrap around; playback stops at 2.
        playFor(AndroidHost.TRACK_MILLIS);
        assertEquals(2, service.getTrackQueue().getCurrentTrackPosition());
        assertFalse(service.isAudioPlaying());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() throws Exception {
        // The listener the service registered with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(application.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Transient loss pauses with a pause event, regaining resumes at volume 1, and a duckable
        // loss keeps playing at volume 0.2.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isAudioPlaying());
        assertEquals("pause", host.lastEvent().getString("status"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isAudioPlaying());
        assertEquals(1f, host.player.getLeftVolume(), 0f);
        assertEquals("playing", host.lastEvent().getString("status"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isAudioPlaying());
        assertEquals(0.2f, host.player.getLeftVolume(), 0f);
    }

    @Test
    public void bindingReportsTheQueueToTheModule() throws Exception {
        // Another bind reports the queue to the module, which emits an event carrying from and the
        // queue as a JSON string.
        service.onBind(new Intent(application, MusicService.class));
        assertEquals("library", host.lastEvent().getString("from"));
        assertEquals("Sunrise", new JSONObject(host.lastEvent().getString("trackQueue"))
                .getJSONArray("trackList").getJSONObject(0).getString("title"));
    }

    @Test
    public void clearMusicPlayerReleasesAndStops() {
        assertTrue(service.clearMusicPlayer());
        assertEquals(ShadowMediaPlayer.State.END, host.player.getState());
        // The notification id is the service's hashCode; after clearing, no notification is posted
        // under it.
        assertNull(shadowOf(application.getSystemService(NotificationManager.class)).getNotification(service.hashCode()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
