/*
 * Each test builds a fresh AndroidHost from example/queue.json, drives the module the way JS would
 * and checks the bound MusicService, the shadow player, the replies and the AudioEvents. Most
 * tests start with host.play to initialize and load the queue. Calls that only start an intent
 * need host.deliver before the service sees them, while play, pause, mute, previous and the
 * queries act on the bound service at once. The example queue has three tracks, with the coffee
 * link at index 1. The success and error Reply objects are shared by all calls within a test.
 */
package com.cybevio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybevio.AndroidHost;
import com.cybevio.AndroidHost.Reply;
import com.cybevio.MainApplication;
import com.facebook.react.bridge.NativeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The JS calls of MusicPlayerModule, from MainActivity's launch through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerModuleTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private JSONObject queue;
    private AndroidHost host;
    private MusicPlayerModule module;
    /**
     * Each Reply keeps only its last arguments, so a test resets args to null before checking that
     * a call made no reply.
     */
    private final Reply success = new Reply();
    private final Reply error = new Reply();

    @Before
    public void setUp() throws Exception {
        queue = AndroidHost.readQueue("example/queue.json");
        host = new AndroidHost(queue);
        module = host.module;
    }

    private MusicService service() {
        return host.service.get();
    }

    @Test
    public void launchRegistersTheModuleAndTellsItOfTheActivity() {
        assertEquals("MusicPlayerModule", module.getName());
        assertSame(host.activity.get(), ((MainApplication) application).getReactNativeHost()
                .getReactApplicationContext().getCurrentActivity());
        // Setup already resumed the activity; pausing it adds the onHostPause log next to the
        // onHostResume one.
        host.activity.pause();
        assertTrue(ShadowLog.getLogsForTag("MusicPlayerModule").stream().anyMatch(l -> l.msg.equals("onHostResume: ")));
        assertTrue(ShadowLog.getLogsForTag("MusicPlayerModule").stream().anyMatch(l -> l.msg.equals("onHostPause: ")));
    }

    @Test
    public void initializeMusicPlayerStartsAndBindsTheService() {
        module.initializeMusicPlayer(success, error);
        // peek leaves the intent queued for the later deliver, which hands it to onStartCommand.
        assertEquals(MusicService.class.getName(), shadowOf(application).peekNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(application).getBoundServiceConnections().contains(module));
        // The success reply comes before the service has seen the start intent.
        assertArrayEquals(new Object[]{"Player initialized!"}, success.args);
        host.deliver();
        module.getTrackQueueInfo(success, error);
        // Bound but with no queue loaded, the queue reply carries a single null.
        assertArrayEquals(new Object[]{null}, success.args);
    }

    @Test
    public void withoutAnActivityTheCallsReplyWithErrors() {
        // Destroying the activity leaves the module with no current activity.
        host.activity.pause().stop().destroy();
        module.initializeMusicPlayer(success, error);
        // initializeMusicPlayer passes two messages to error; startMusicPlayer passes one and
        // never calls success.
        assertArrayEquals(new Object[]{"Activity doesn't exist", "Player not found!"}, error.args);
        error.args = null;
        module.startMusicPlayer(new NativeMap(queue), success, error);
        assertArrayEquals(new Object[]{"Activity doesn't exist"}, error.args);
        assertNull(success.args);
    }

    @Test
    public void startMusicPlayerSendsTheQueueToTheService() throws Exception {
        // Position 1 selects the second track, whose streamed link plays while a network is
        // present.
        module.startMusicPlayer(new NativeMap(queue.put("currentTrackPosition", 1)), success, error);
        host.deliver();
        assertEquals("Morning Sessions", service().getTrackQueue().getAlbumTitle());
        assertEquals(DataSource.toDataSource("https://media.example/coffee.mp3"), host.player.getDataSource());
    }

    @Test
    public void withoutANetworkTheOfflinePathPlays() throws Exception {
        // With no active network the first track's offline path is used instead of its link.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        module.startMusicPlayer(new NativeMap(queue), success, error);
        host.deliver();
        assertEquals(DataSource.toDataSource("/sdcard/Music/sunrise.mp3"), host.player.getDataSource());
    }

    @Test
    public void loadAudioTrackPlaysTheQueueFromTheStart() throws Exception {
        host.play(queue, "library");
        assertTrue(service().isAudioPlaying());
        assertEquals("library", service().getTrackQueue().getFrom());
        // Loading starts at position 0, and the first event reports index 0 and the source passed
        // to loadAudioTrack.
        assertEquals(0, host.player.getCurrentPositionRaw());
        assertEquals("playing", host.events.get(0).getString("status"));
        assertEquals(0, host.events.get(0).getInt("index"));
        assertEquals("library", host.events.get(0).getString("from"));
    }

    @Test
    public void aQueuePastItsTrackListIsRefused() throws Exception {
        host.play(queue, "library");
        // The copy leaves the shared queue untouched; position 3 is past the last index of the
        // three tracks, so the earlier library queue and its position 0 stay in the service.
        module.loadAudioTrack(new NativeMap(new JSONObject(queue.toString()).put("currentTrackPosition", 3)), "album", "true");
        host.deliver();
        assertEquals("library", service().getTrackQueue().getFrom());
        assertEquals(0, service().getTrackQueue().getCurrentTrackPosition());
    }

    @Test
    public void playPauseAudioTogglesAndRepliesWithTheQueue() throws Exception {
        host.play(queue, "library");
        // Play and pause act on the bound service at once, so no deliver is needed; the success
        // reply is the queue JSON with its state set to Paused or Playing.
        module.playPauseAudio("true", "pause", success, error);
        assertFalse(service().isAudioPlaying());
        assertEquals("pause", host.lastEvent().getString("status"));
        assertEquals("Paused", new JSONObject((String) success.args[0]).getString("state"));
        module.playPauseAudio("true", "play", success, error);
        assertTrue(service().isAudioPlaying());
        assertEquals("playing", host.lastEvent().getString("status"));
        assertEquals("Playing", new JSONObject((String) success.args[0]).getString("state"));
    }

    @Test
    public void skipsMoveThroughTheQueue() throws Exception {
        host.play(queue, "library");
        module.skipToNext(success, error);
        // deliver runs what the skip left queued before the player's data source and the events
        // are checked.
        host.deliver();
        assertEquals(1, service().getTrackQueue().getCurrentTrackPosition());
        assertEquals(DataSource.toDataSource("https://media.example/coffee.mp3"), host.player.getDataSource());
        assertTrue(service().isAudioPlaying());
        assertTrue(host.events.stream().anyMatch(e -> e.optString("status").equals("nextTrack") && e.optInt("index") == 1));
        module.skipToPrevious(success, error);
        // skipToPrevious replies at once with the queue JSON, now at position 0.
        assertEquals(0, new JSONObject((String) success.args[0]).getInt("currentTrackPosition"));
        // The previousTrack event is second to last, because one more event follows it.
        assertEquals("previousTrack", host.events.get(host.events.size() - 2).getString("status"));
        assertTrue(service().isAudioPlaying());
    }

    @Test
    public void aTrackThatCannotLoadIsNotPlayed() throws Exception {
        // Track 1's link now fails to load, so the skip leaves nothing playing and sends no
        // playing event for index 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example/coffee.mp3"), new IOException("unreachable"));
        host.play(queue, "library");
        module.skipToNext(success, error);
        host.deliver();
        assertFalse(service().isAudioPlaying());
        assertFalse(host.events.stream().anyMatch(e -> e.optString("status").equals("playing") && e.optInt("index") == 1));
    }

    @Test
    public void skipsStopAtTheEndsAndNotOnTheRadio() throws Exception {
        host.play(queue, "library");
        // Skips clamp at both ends: previous at 0 stays at 0, and three nexts from 0 stop at the
        // last index, 2.
        module.skipToPrevious(success, error);
        assertEquals(0, service().getTrackQueue().getCurrentTrackPosition());
        module.skipToNext(success, error);
        module.skipToNext(success, error);
        module.skipToNext(success, error);
        assertEquals(2, service().getTrackQueue().getCurrentTrackPosition());

        // After loading the same queue from radio, the position after a next skip is 0, not 1.
        module.loadAudioTrack(new NativeMap(queue), "radio", "true");
        module.skipToNext(success, error);
        assertEquals(0, service().getTrackQueue().getCurrentTrackPosition());
    }

    @Test
    public void seekPositionAndDuration() {
        host.play(queue, "library");
        module.seekAudio(30000);
        host.deliver();
        // Position replies carry position and duration: 30000 ms after the seek, and the 180000 ms
        // track length.
        module.getCurrentAudioPosition(success, error);
        assertArrayEquals(new Object[]{30000, AndroidHost.TRACK_MILLIS}, success.args);
        module.getCurrentAudioDuration(success, error);
        assertArrayEquals(new Object[]{AndroidHost.TRACK_MILLIS}, success.args);
        // songDuration has no error callback and reports through success.
        module.songDuration(success);
        assertArrayEquals(new Object[]{AndroidHost.TRACK_MILLIS}, success.args);

        // While paused, the position query fails with No audio found!
        module.playPauseAudio("true", "pause", success, error);
        module.getCurrentAudioPosition(success, error);
        assertArrayEquals(new Object[]{"No audio found!"}, error.args);
    }

    /** Records the speed that MediaPlayer is given, which Robolectric's shadow drops. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at 1, the normal playback speed, until setPlaybackParams records another value.
         */
        float speed = 1f;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    @Test
    @Config(shadows = ShadowSpeedMediaPlayer.class)
    public void setSpeedSetsThePlayersSpeed() {
        host.play(queue, "library");
        module.setSpeed(1.5f, success, error);
        assertEquals(1.5f, ((ShadowSpeedMediaPlayer) host.player).speed, 0f);
    }

    @Test
    public void muteAudioTogglesAndSetsTheVolumeWhenPlaying() {
        host.play(queue, "library");
        // Each muteAudio call toggles playback, and only a call that resumes playing applies the
        // flag: false resumes at volume 1, the first true pauses and leaves 1, and the second true
        // resumes at 0.
        module.muteAudio(false);
        assertFalse(service().isAudioPlaying());
        module.muteAudio(false);
        assertTrue(service().isAudioPlaying());
        assertEquals(1f, host.player.getLeftVolume(), 0f);
        module.muteAudio(true);
        assertFalse(service().isAudioPlaying());
        assertEquals(1f, host.player.getLeftVolume(), 0f);
        module.muteAudio(true);
        assertTrue(service().isAudioPlaying());
        assertEquals(0f, host.player.getLeftVolume(), 0f);
    }

    @Test
    public void radioPagePausesThePlayingTrack() throws Exception {
        host.play(queue, "library");
        module.radioPage(true);
        assertFalse(service().isAudioPlaying());
        assertEquals("pause", host.lastEvent().getString("status"));
    }

    @Test
    public void getTrackQueueInfoRepliesWithTheQueue() throws Exception {
        host.play(queue, "library");
        module.getTrackQueueInfo(success, error);
        // The reply is the queue JSON as a string, with the loaded track list intact.
        assertEquals("Sunrise", new JSONObject((String) success.args[0]).getJSONArray("trackList").getJSONObject(0).getString("title"));
    }

    @Test
    public void isServiceStartedRepliesWithTheQueueWhenBound() throws Exception {
        host.play(queue, "library");
        // When bound, the reply has three arguments: true, the queue JSON and the source passed to
        // loadAudioTrack.
        module.isServiceStarted(success);
        assertEquals(true, success.args[0]);
        assertEquals("Morning Sessions", new JSONObject((String) success.args[1]).getString("albumTitle"));
        assertEquals("library", success.args[2]);
    }

    @Test
    public void isServiceStartedRepliesWithTheSavedSongWhenNotBound() throws Exception {
        // Unbound, the reply is built from the currentSong preference, which here holds lenient
        // JSON with unquoted keys and values.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("currentSong",
                "{currentAudioDuration:180000,currentAudioPosition:42000,currentTrackPosition:1,chapterName:Coffee,title:'Morning Sessions'}").commit();
        module.isServiceStarted(success);
        assertEquals(false, success.args[0]);
        // The second argument is a map whose values come back as strings, so 42000 reads as text;
        // the third argument is null.
        JSONObject saved = new JSONObject(success.args[1].toString()).getJSONObject("NativeMap");
        assertEquals("42000", saved.getString("currentAudioPosition"));
        assertEquals("Coffee", saved.getString("chapterName"));
        assertNull(success.args[2]);
    }

    @Test
    public void clearAudioPlayerUnbindsAndStopsTheService() {
        host.play(queue, "library");
        module.clearAudioPlayer(success);
        // deliver runs the unbind and, since the service stopped itself, its destroy.
        host.deliver();
        assertArrayEquals(new Object[]{true}, success.args);
        assertEquals(ShadowMediaPlayer.State.END, host.player.getState());
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertTrue(shadowOf(application.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        // Clearing the preferences and then running two seconds of queued tasks checks that
        // nothing writes currentSong again after the clear.
        PreferenceManager.getDefaultSharedPreferences(application).edit().clear().commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).contains("currentSong"));
    }

    @Test
    public void destroyingTheActivityUnbindsTheService() {
        host.play(queue, "library");
        host.activity.pause().stop().destroy();
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(module));
    }

    @Test
    public void unboundCallsReplyWithErrors() {
        // With no bound service, control calls pass false to error, queries pass a message, mute
        // and seek make no reply, and songDuration passes -1 to success.
        module.playPauseAudio("true", "play", success, error);
        assertArrayEquals(new Object[]{false}, error.args);
        error.args = null;
        module.skipToNext(success, error);
        assertArrayEquals(new Object[]{false}, error.args);
        error.args = null;
        module.skipToPrevious(success, error);
        assertArrayEquals(new Object[]{false}, error.args);
        error.args = null;
        module.setSpeed(2f, success, error);
        assertArrayEquals(new Object[]{false}, error.args);
        module.getTrackQueueInfo(success, error);
        assertArrayEquals(new Object[]{"No track queue info found!"}, error.args);
        module.getCurrentAudioPosition(success, error);
        assertArrayEquals(new Object[]{"Something went wrong!"}, error.args);
        error.args = null;
        module.getCurrentAudioDuration(success, error);
        assertArrayEquals(new Object[]{"Something went wrong!"}, error.args);
        module.muteAudio(true);
        module.seekAudio(1000);
        assertNull(success.args);
        module.songDuration(success);
        assertArrayEquals(new Object[]{-1}, success.args);
    }
}
