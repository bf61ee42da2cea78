/*
 * Exposes a background music service to React Native JavaScript. Bridge methods start and bind
 * MusicService, pass it a parsed track queue, and forward play, pause, skip, seek, speed and mute
 * commands, replying through callbacks. When binding completes, onServiceConnected stores the
 * service's listener and registers this module as its callback target, so playback events come
 * back as "AudioEvent" emissions to JavaScript. Until that connection exists, most commands either
 * do nothing or call the error callback, so initializeMusicPlayer or startMusicPlayer must run
 * first. The from value passed to loadAudioTrack is kept and attached to every later event.
 */
package com.cybevio.modules;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cybevio.MainApplication;
import com.cybevio.listeners.IMusicServiceListener;
import com.cybevio.listeners.IMusicServiceModuleListener;
import com.cybevio.models.TrackQueue;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayerModule extends ReactContextBaseJavaModule implements ServiceConnection, IMusicServiceModuleListener, LifecycleEventListener {

    /**
     * Simple class name; getName also returns this name, so JavaScript finds the module as
     * MusicPlayerModule.
     */
    private String     TAG       = this.getClass().getSimpleName();
    private final ReactApplicationContext reactContext;
    private MusicBinder mMusicBinder;
    /**
     * Command interface obtained from the service's binder. It is null until onServiceConnected
     * runs and becomes null again after clearAudioPlayer, so bridge commands check it before use.
     */
    private IMusicServiceListener iMusicServiceListener;
    /**
     * Set true in loadAudioTrack and false on disconnect or a successful unbind in onHostDestroy;
     * only the bound branch of isServiceStarted reports it.
     */
    private boolean isServiceStarted = false;
    /**
     * Last song snapshot read from preferences. It starts as an empty object, so on the first
     * fallback read with no saved preference its string form is the default and the key lookups at
     * 205 throw.
     */
    JSONObject json = new JSONObject();
    /**
     * Source tag taken from the latest loadAudioTrack call, echoed in isServiceStarted replies and
     * in every AudioEvent map.
     */
    private String from;


    public MusicPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering as a lifecycle listener lets onHostDestroy unbind when the host activity is
        // destroyed.
        this.reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * All events in this class use the name "AudioEvent"; JavaScript subscribes through the device
     * event emitter.
     */
    public void sendEventToJS(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void initializeMusicPlayer(Callback successCallback, Callback errorCallback) {
        // Both start and bind need an activity context, so a missing activity fails early with two
        // error arguments.
        final Activity activity = getCurrentActivity();
        Log.i(TAG, "startMusicPlayer: ");
        if (activity == null) {
            errorCallback.invoke("Activity doesn't exist", "Player not found!");
            return;
        }

        Intent startIntent = new Intent(activity, MusicService.class);

        // startService runs before bindService so the service keeps running after this module
        // unbinds; a bound-only service would stop on unbind.
        activity.startService(startIntent);
        getCurrentActivity().bindService(startIntent, this, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "Player initialized!: ");
        // Success is reported as soon as the bind is requested, before onServiceConnected, so the
        // listener may still be null when JavaScript gets this reply.
        successCallback.invoke("Player initialized!");

    }

    @ReactMethod
    public void startMusicPlayer(final ReadableMap queueInfo, Callback successCallback, Callback errorCallback) {
        final Activity activity = getCurrentActivity();
        Log.i(TAG, "startMusicPlayer: " + getCurrentActivity());
        if (activity == null) {
            errorCallback.invoke("Activity doesn't exist");
            return;
        }

        JSONObject parseobj = null;
        try {
            // The bridge map's string form wraps the actual queue under "NativeMap"
            parseobj = new JSONObject(queueInfo.toString());
            Log.d(TAG, "loadAudioTrack: " + parseobj.get("NativeMap").toString());

            // Converts the inner map's JSON to a TrackQueue with the application's JSON helper;
            // the queue then travels in the bundle as a Parcelable under BUNDLE_TRACK_QUEUE.
            TrackQueue trackQueue = MainApplication.getMainApplication().getObjectFromJsonString(parseobj.get("NativeMap").toString(), TrackQueue.class);

            Bundle bundle = new Bundle();
            bundle.putParcelable(Constants.BundleKey.BUNDLE_TRACK_QUEUE, trackQueue);

            Intent startIntent = new Intent(activity, MusicService.class);
            startIntent.setAction(Constants.MediaAction.UPDATE_QUEUE);
            startIntent.putExtras(bundle);
            activity.startService(startIntent);


            getCurrentActivity().bindService(startIntent, this, Context.BIND_AUTO_CREATE);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @ReactMethod
    public void isServiceStarted(Callback successCallback) {
        Log.i(TAG, "isServiceStarted: " + iMusicServiceListener);
        if (iMusicServiceListener != null && iMusicServiceListener.getTrackQueue() != null) {
            successCallback.invoke(isServiceStarted, MainApplication.getMainApplication().getJsonStringFromObject(iMusicServiceListener.getTrackQueue()), from);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(reactContext);
            WritableMap map = Arguments.createMap();
            try {
                // A missing key stops the remaining puts but keeps the earlier ones: if
                // "chapterName" is absent, the duration and the two positions are in the map but
                // chapterName and title are not.
                json = new JSONObject(sp.getString(Constants.Preference.CURRENT_SONG, String.valueOf(json)));
                map.putString("currentAudioDuration", String.valueOf(json.get("currentAudioDuration")));
                map.putString("currentAudioPosition", String.valueOf(json.get("currentAudioPosition")));
                map.putString("currentTrackPosition", String.valueOf(json.get("currentTrackPosition")));
                map.putString("chapterName", String.valueOf(json.get("chapterName")));
                map.putString("title", String.valueOf(json.get("title")));

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The first argument here is always false, whether or not the preference was read.
            successCallback.invoke(false, map, from);
        }

    }


    @ReactMethod
    public void loadAudioTrack(final ReadableMap queueInfo, String from, String mode) {
        Log.i(TAG, "audio track loaded");
        Log.i(TAG, "loadAudioTrack: "+queueInfo.toString());
        try {
            this.from = from;

            JSONObject parseobj = new JSONObject(queueInfo.toString());
            Log.i(TAG, "loadAudioTrack: " + parseobj.get("NativeMap").toString());

            TrackQueue trackQueue = MainApplication.getMainApplication().getObjectFromJsonString(parseobj.get("NativeMap").toString(), TrackQueue.class);
            // Copies from onto the queue so the copy the service holds carries it as well.
            trackQueue.setFrom(from);
            Log.i(TAG, "imusic"+iMusicServiceListener);
            if (iMusicServiceListener != null) {
                Log.i(TAG, "update queue");
                iMusicServiceListener.doUpdateQueue(trackQueue, mode);

            }
            // Set regardless of the listener check above.
            isServiceStarted = true;
            if (iMusicServiceListener != null) {
                Log.d(TAG, "playPauseAudio: Load " + iMusicServiceListener.isAudioPlaying());
                iMusicServiceListener.doPlayPause(mode, "justloaded");
            }
        } catch (JSONException | IllegalStateException e) {
            e.printStackTrace();
        }

    }


    @ReactMethod
    public void playPauseAudio(String mode, String function, Callback successCallback, Callback errorCallback) {
        Log.i(TAG, "playPauseAudio: ");
        try {
            if (iMusicServiceListener != null) {
                iMusicServiceListener.doPlayPause(mode, function);
                Log.d(TAG, "playPauseAudio: " + iMusicServiceListener.isAudioPlaying());
                successCallback.invoke(MainApplication.getMainApplication().getJsonStringFromObject(iMusicServiceListener.getTrackQueue()));
            } else {
                errorCallback.invoke(false);
            }
        } catch (Exception e) {

        }
    }

    @ReactMethod
    public void setSpeed(Float speed, Callback successCallback, Callback errorCallback) {
        Log.i(TAG, "setSpeed: " + iMusicServiceListener);
        try {
            if (iMusicServiceListener != null) {

                Log.i(TAG, "setSpeed: inside");

                iMusicServiceListener.setSpeed(speed);
            } else {
                errorCallback.invoke(false);
            }
        } catch (Exception e) {
            Log.i(TAG, "setSpeed: " + e);
        }

    }

    @ReactMethod
    public void updatesubscription(String subscription) {
        Log.i(TAG, "updatesubscription: ");
        if (iMusicServiceListener != null) {
            iMusicServiceListener.doUpdateSubcription(subscription);
        }

    }

    @ReactMethod
    public void skipToPrevious(Callback successCallback, Callback errorCallback) {
        try {
            if (iMusicServiceListener != null) {
                iMusicServiceListener.doSkipPrevious();
                // The queue JSON is read after the skip, so the reply shows the queue as the
                // service left it.
                successCallback.invoke(MainApplication.getMainApplication().getJsonStringFromObject(iMusicServiceListener.getTrackQueue()));
            } else {
                errorCallback.invoke(false);
            }
        } catch (Exception e) {

        }
    }

    @ReactMethod
    public void skipToNext(Callback successCallback, Callback errorCallback) {
        if (iMusicServiceListener != null) {
            iMusicServiceListener.doSkipNext();
            successCallback.invoke(MainApplication.getMainApplication().getJsonStringFromObject(iMusicServiceListener.getTrackQueue()));
        } else {
            errorCallback.invoke(false);
        }
    }

    @ReactMethod
    public void muteAudio(boolean muteState) {
        if (iMusicServiceListener != null) {
            iMusicServiceListener.muteAudio(muteState);
        }
    }

    @ReactMethod
    public void seekAudio(int amount) {
        if (iMusicServiceListener != null) {
            iMusicServiceListener.seekTo(amount);
        }
    }

    @ReactMethod
    public void songDuration(Callback successCallback) {
        // -1, as from a service without a player, while unbound.
        successCallback.invoke(iMusicServiceListener != null ? iMusicServiceListener.getAudioDuration() : -1);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i(TAG, "Service connected");
        try {
            iMusicServiceListener = ((MusicBinder) iBinder).getiMusicServiceListener();
            iMusicServiceListener.setIMusicServiceModuleListener(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        isServiceStarted = false;
    }

    @Override
    public void onPlaying(int id) {
        WritableMap map = Arguments.createMap();
        map.putString("status", "playing");
        map.putInt("index", id);
        map.putString("from", from);
        sendEventToJS("AudioEvent", map);

        Log.d(TAG, "onPlaying: ");
    }

    @Override
    public void onPaused(int id) {
        WritableMap map = Arguments.createMap();
        map.putString("status", "pause");
        map.putString("from", from);

        map.putInt("index", id);
        sendEventToJS("AudioEvent", map);
    }

    @Override
    public void onSkipNext(int id) {
        WritableMap map = Arguments.createMap();
        map.putString("status", "nextTrack");
        map.putString("from", from);

        map.putInt("index", id);
        sendEventToJS("AudioEvent", map);
    }

    @Override
    public void onSkipPrevious(int id) {
        WritableMap map = Arguments.createMap();
        map.putString("status", "previousTrack");
        map.putString("from", from);

        map.putInt("index", id);
        sendEventToJS("AudioEvent", map);
    }

    @Override
    public void onBounded(TrackQueue trackQueue) {
        WritableMap map = Arguments.createMap();
        map.putString("trackQueue", MainApplication.getMainApplication().getJsonStringFromObject(trackQueue));
        map.putString("from", from);
        sendEventToJS("AudioEvent", map);
    }

    @Override
    public void onAudioCompleted(int id) {
        WritableMap map = Arguments.createMap();
        map.putString("status", "finished");
        map.putInt("index", id);
        map.putString("from", from);
        sendEventToJS("AudioEvent", map);
    }

    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume: ");
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause: ");
    }

    @Override
    public void onHostDestroy() {
        Log.d(TAG, "onHostDestroy: ");
        try {
            getCurrentActivity().unbindService(this);
            isServiceStarted = false;
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getTrackQueueInfo(Callback successCallback, Callback errorCallback) {
        if (iMusicServiceListener != null) {
            TrackQueue trackQueue = iMusicServiceListener.getTrackQueue();
            String queueJson = null;
            if (trackQueue != null) {
                queueJson = MainApplication.getMainApplication().getJsonStringFromObject(trackQueue);
            }
            successCallback.invoke(queueJson);
        } else {
            errorCallback.invoke("No track queue info found!");
        }
    }

    @ReactMethod
    public void clearAudioPlayer(Callback successCallback) {
        Log.d(TAG, "clearAudioPlayer: ");
        try {
            if (iMusicServiceListener != null) {
                getCurrentActivity().unbindService(this);
                iMusicServiceListener = null;
            }
            successCallback.invoke(true);
        } catch (Exception e) {
            e.printStackTrace();
            successCallback.invoke(false);
        }
    }

    @ReactMethod
    public void getCurrentAudioDuration(Callback successCallback, Callback errorCallback) {
        int currentDuration;
        if (iMusicServiceListener != null) {
            currentDuration = iMusicServiceListener.getAudioDuration();
            // A duration of -1 from the service means no audio is loaded.
            if (currentDuration != -1)
                successCallback.invoke(currentDuration);
            else
                errorCallback.invoke("No audio found!");
        } else {
            errorCallback.invoke("Something went wrong!");
        }
    }

    @ReactMethod
    public void getCurrentAudioPosition(Callback successCallback, Callback errorCallback) {
        int currentDuration;
        int currentPosition;
        if (iMusicServiceListener != null) {

            currentPosition = iMusicServiceListener.getCurrentPosition();
            currentDuration = iMusicServiceListener.getAudioDuration();

            // Only the position is checked: with position 12000 and duration -1, success is still
            // called with both values.
            if (currentPosition != -1)
                successCallback.invoke(currentPosition, currentDuration);
            else
                errorCallback.invoke("No audio found!");
        } else {
            errorCallback.invoke("Something went wrong!");
        }
    }
    /**
     * Forwards event to enteredRadioPage only while bound.
     */
    @ReactMethod public void radioPage(boolean event) {
        Log.d("radioPage: ", String.valueOf(event));
        if (iMusicServiceListener != null) {

        iMusicServiceListener.enteredRadioPage(event);
        }
    }




}
