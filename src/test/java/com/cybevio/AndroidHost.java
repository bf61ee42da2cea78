/*
 * Builds a Robolectric setting in which MusicPlayerModule runs end to end: every track source of a
 * queue is registered as a playable 180000 ms media file, the created MusicService answers
 * bindService with its binder, MainActivity is launched, and DeviceEventManagerModule events land
 * in the events list as JSON. Tests then call the module and use deliver() to run what Robolectric
 * leaves queued: started intents to onStartCommand, new unbinds to onUnbind and onDestroy, and due
 * main-looper tasks. player always names the shadow of the most recently created MediaPlayer.
 */
package com.cybevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.cybevio.modules.MusicPlayerModule;
import com.cybevio.modules.MusicService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part that Robolectric leaves to the caller, for the example and the tests: the media
 * files of the device, the service that bindService and startService reach, and the JS side that
 * AudioEvents and replies reach.
 */
public class AndroidHost {

    /**
     * Length every registered source reports, so finished-track timing and duration replies all
     * equal 180000 ms.
     */
    public static final int TRACK_MILLIS = 180000;

    /**
     * Event payloads in arrival order, each with its name under the key event; callers clear it
     * between checks.
     */
    public final List<JSONObject> events = new ArrayList<>();
    public final ServiceController<MusicService> service;
    public final ActivityController<MainActivity> activity;
    public final MusicPlayerModule module;
    /**
     * Replaced by the create listener each time a MediaPlayer is built, so it always names the
     * latest player.
     */
    public ShadowMediaPlayer player;
    private final ShadowApplication shadowApplication;
    /**
     * Unbound connections already handed to the service, so deliver reacts only to new ones.
     */
    private int unbinds;

    /** A JS callback that keeps the arguments of its last call. */
    public static class Reply implements Callback {
        public Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
        }
    }

    public static JSONObject readQueue(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file))));
    }

    /** Puts each track of the queue, streamed and offline, on the device. */
    public AndroidHost(JSONObject queue) throws JSONException {
        JSONArray tracks = queue.getJSONArray("trackList");
        for (int i = 0; i < tracks.length(); i++) {
            for (String source : new String[]{"link", "offlinePath"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tracks.getJSONObject(i).optString(source)),
                        new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            }
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        Application application = RuntimeEnvironment.getApplication();
        shadowApplication = shadowOf(application);
        service = Robolectric.buildService(MusicService.class).create();
        // Binds resolve to the binder of this one created service instance.
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName(application, MusicService.class), service.get().onBind(null));
        // onServiceConnected then runs inside bindService, so the module is bound as soon as
        // initializeMusicPlayer returns.
        shadowApplication.setBindServiceCallsOnServiceConnectedDirectly(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplicationContext reactContext = ((MainApplication) application).getReactNativeHost().getReactApplicationContext();
        // Parses the payload's string form, keeps the object under its NativeMap key and adds the
        // event name to it.
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            try {
                events.add(new JSONObject(data.toString()).getJSONObject("NativeMap").put("event", name));
            } catch (JSONException e) {
                // The emitter lambda cannot throw a checked exception, so parse failures surface
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        module = (MusicPlayerModule) reactContext.getNativeModule("MusicPlayerModule");
    }

    /** The last AudioEvent that reached the JS side. */
    public JSONObject lastEvent() {
        // Throws IndexOutOfBoundsException when no event has arrived yet.
        return events.get(events.size() - 1);
    }

    /** JS's usual start: initializeMusicPlayer, then loadAudioTrack with the queue. */
    public void play(JSONObject queue, String from) {
        module.initializeMusicPlayer(new Reply(), new Reply());
        deliver();
        module.loadAudioTrack(new NativeMap(queue), from, "true");
        deliver();
    }

    /**
     * Hands started intents to onStartCommand, an unbind to onUnbind (and onDestroy once the
     * service stopped itself), then runs what the main looper has due.
     */
    public void deliver() {
        // Loops until no started intent is left, so intents started during onStartCommand are
        // handled in the same call.
        for (Intent intent; (intent = shadowApplication.getNextStartedService()) != null; ) {
            // The intent crosses to the service parceled, as between processes.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Without the service's class loader the parceled TrackQueue extra could not be
            // rebuilt.
            delivered.setExtrasClassLoader(MusicService.class.getClassLoader());
            service.get().onStartCommand(delivered, 0, 0);
        }
        // unbind runs once per new unbind; destroy follows only when the service called stopSelf.
        if (shadowApplication.getUnboundServiceConnections().size() > unbinds) {
            unbinds = shadowApplication.getUnboundServiceConnections().size();
            service.unbind();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
        }
        // Runs the tasks due now; delayed ones wait for a caller to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
