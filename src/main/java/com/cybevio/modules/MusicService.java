/*
 * Runs audio playback for a queue of tracks as an Android service, driving one MediaPlayer and a
 * media-style notification whose Previous, Play/Pause and Next buttons come back as start intents
 * to onStartCommand. Bound clients use the IMusicServiceListener methods: doUpdateQueue loads the
 * track at the queue's current index (the stream link when a network is connected, otherwise the
 * offline path) and prepares it synchronously, then doPlayPause with "justloaded" starts it. The
 * subscription string and the playAgain mode string, stored by doPlayPause and doUpdateQueue,
 * decide what notification buttons and track completion may do. While playing, a Handler loop
 * writes the position to default SharedPreferences as JSON once a second, and doUpdateQueue reads
 * that JSON back to resume a matching album track where it stopped. Audio focus changes pause,
 * duck or resume the player and redraw the notification.
 */
package com.cybevio.modules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cybevio.R;
import com.cybevio.listeners.IMusicServiceListener;
import com.cybevio.listeners.IMusicServiceModuleListener;
import com.cybevio.models.TrackData;
import com.cybevio.models.TrackQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the player's prepared and completion listener in initMediaPlayer and as the
 * focus listener in each requestAudioFocus call, so all player and focus events land on this one
 * instance.
 */
public class MusicService extends Service implements IMusicServiceListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener   {

    /* Variables */
    private String TAG = getClass().getSimpleName();

    /* Media Session */
    private MediaSession mSession;
    // The notification's session, made on the first build and released at onDestroy.
    private MediaSessionCompat mediaSession;

    /**
     * Looked up once in onCreate and used to cancel the notification by the service's hashCode id;
     * the notification-posting methods fetch their own manager.
     */
    private NotificationManager mNotificationManager;

    /**
     * Serves both as the channel id passed to NotificationChannel and as the id given to
     * setChannelId, so the channel created in buildNotification and the notifications posted to it
     * match.
     */
    private static final String CHANNEL_NAME = "NOTIFICATION_CHANNEL";

    /**
     * Set to "Yes" by doUpdateQueue when the saved JSON matches the loaded album title and track
     * index and the player was seeked to the saved position; doPlayPause then skips its usual seek
     * to 0 so that resumed position holds.
     */
    private String SongPrefStored="null";
    /**
     * Latched to true the first time a resumed position is kept, and nothing in this class resets
     * it, so only the first matching load per service instance keeps its saved position; later
     * "justloaded" starts seek to 0.
     */
    private boolean SongPrefStoredPlayed=false;

    //Custom Notification View
    private RemoteViews remoteViews;
    /**
     * Set before a skip's doPlayPause and cleared in onPrepared; onCompletion advances the queue
     * only while it is false.
     */
    private boolean isSkipped=false;

    private boolean isRadioPage=false;
    /**
     * Passed to setOngoing when the notification is built: true after a start or focus gain, false
     * after a pause or focus loss, so the notification can be dismissed only while paused.
     */
    private boolean cancel=true;

    /**
     * Subscription string from the client; the exact value "false" disables the notification's
     * skip buttons and auto-advance on completion, while any other value, including the initial
     * "null", allows them.
     */
    private String isSubscribed="null";
    /**
     * Last mode string given to doPlayPause; "justloaded" makes the next start begin from the top
     * or the resumed point, and "false" makes a notification Play intent do nothing.
     */
    private String playAgain="null";

    /* Objects */
    private MusicBinder musicBinder;
    /**
     * The queue being played; replaced by each accepted doUpdateQueue and set to null on unbind
     * and destroy, which is why callers check it before use.
     */
    private TrackQueue trackQueue;
    private IMusicServiceModuleListener iMusicServiceModuleListener;
    /**
     * The track loaded into the player; null from the start of each load until prepare succeeds,
     * which buildNotification and doPlayPause treat as nothing being loaded.
     */
    private TrackData currentTrackData;
    /**
     * Queue the notification title is read from; assigned in doUpdateQueue just after the
     * same-track check passes, and not cleared on unbind or destroy.
     */
    private TrackQueue notifData;
    private AudioManager mAudioManager;
    /**
     * Becomes true once initMediaPlayer has created a player.
     */
    private Boolean isPlayerInitiated=false;

    /**
     * Handler and task of the one-second save loop; onEverySecond replaces both, and pause, focus
     * loss and destroy remove the task through them.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Initialized mediasession for LOllipop devices
        setUpMediaSession();
        // mSession is only created on Lollipop and later, so activating it must sit behind the
        // same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mSession.setActive(true);
        // The player exists before any command or bind arrives, so the first doUpdateQueue resets
        // this player rather than creating one.
        initMediaPlayer();
        Log.d(TAG, "onCreate: ");
        // Created once per service instance and returned from every onBind.
        musicBinder = new MusicBinder(this);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Creates a fresh player wired to this service's prepared and completion callbacks;
     * doUpdateQueue calls it again only when mediaPlayer is null.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        isPlayerInitiated=true;
    }
    /* ============================================================================================
     * Lifecycle Methods
     * ============================================================================================
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: "+startId);
        // Handles the intents sent by the notification buttons from retrievePlaybackAction, plus
        // an UPDATE_QUEUE intent carrying a parcelled queue; an intent without an action just
        // keeps the service sticky.
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, "onStartCommand: "+intent.getAction());
            switch (intent.getAction()) {
                // Play is ignored while playAgain is "false"; otherwise it toggles with the stored
                // subscription and mode, repeating the arguments of the last doPlayPause call.
                case Constants.MediaAction.PLAY:
                    if(!playAgain.equals("false"))
                        this.doPlayPause(isSubscribed,playAgain);
                    else
                        return START_STICKY;
                    break;
                // Pause runs the same toggle as Play, so its effect follows the player's actual
                // state rather than which button was tapped.
                case Constants.MediaAction.PAUSE:
                    this.doPlayPause(isSubscribed,playAgain);
                    break;
                // Both skip buttons do nothing while the subscription string is exactly "false".
                case Constants.MediaAction.SKIP_PREVIOUS:
                    if(!isSubscribed.equals("false"))
                        this.doSkipPrevious();
                    else {
                        return START_STICKY;
                    }
                    break;
                case Constants.MediaAction.SKIP_NEXT:
                    if(!isSubscribed.equals("false"))
                        this.doSkipNext();
                    else
                        return START_STICKY;
                    break;
                case Constants.MediaAction.UPDATE_QUEUE:
                    if (intent.getExtras() != null) {
                        // A missing parcel reaches doUpdateQueue as null, where the resulting
                        // exception is caught and printed; this path only loads the track and does
                        // not start it.
                        TrackQueue trackQueue = intent.getExtras().getParcelable(Constants.BundleKey.BUNDLE_TRACK_QUEUE);
                        this.doUpdateQueue(trackQueue,isSubscribed);
                    }
                    break;
                default:
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent, which the check above skips.
        return START_STICKY;
    }
    /**
     * Snapshot of playback written by the one-second loop; doUpdateQueue replaces it with the
     * stored JSON, so fields from an earlier track stay in it until overwritten.
     */
    JSONObject json = new JSONObject();

    @Override
    public void onDestroy() {
        super.onDestroy();
        trackQueue = null;
        currentTrackData = null;

        Log.d(TAG, "onDestroy: ");
        if (mNotificationManager != null) {
            // The id is the service's hashCode, the same id that startForeground and notify use,
            // so this removes the one playback notification.
            mNotificationManager.cancel(hashCode());
        }
        if(handler!=null&&runnable!=null)
            handler.removeCallbacks(runnable);
        if (mediaSession != null)
            mediaSession.release();
        clear();
    }

    /* ============================================================================================
     * Binder Methods
     * ============================================================================================
     */

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        // Fires only when a listener and a queue survive from an earlier binding, letting the
        // returning client show the queue already loaded.
        if (iMusicServiceModuleListener != null && trackQueue != null) {
            iMusicServiceModuleListener.onBounded(trackQueue);
        }
        return musicBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind: ");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        // Called once all clients have unbound: playback state is dropped, the notification is
        // removed with stopForeground(true) and the service stops itself, after which onDestroy
        // releases the player.
        isRadioPage=false;
        stopForeground(true);
        trackQueue = null;
        currentTrackData = null;
        stopSelf();
        return super.onUnbind(intent);
    }

    /* ============================================================================================
     * Audio Clearing
     * ============================================================================================
     */

    private void clear() {
        // Stops only if playing, then releases; RuntimeException is caught because player calls in
        // the wrong state throw IllegalStateException. The queue is marked STOPPED so a later read
        // of its state reflects the release.
        try {
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                if (trackQueue != null) {
                    trackQueue.setState(Constants.PlayerStatus.STOPPED);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void enteredRadioPage(boolean entered) throws IllegalStateException{
        try {
            // Pauses anything playing through doPlayPause, which pauses when the player is playing
            // and playAgain is not "justloaded", then records the flag whether entering or
            // leaving.
            if(mediaPlayer!=null) {
                if (mediaPlayer.isPlaying()) {
                    doPlayPause(isSubscribed,playAgain);
                }
                Log.d("hai", String.valueOf(entered));
                isRadioPage=entered;
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Robin AudioFocus");
        boolean audioGain = false;
        boolean duck = false;
        Log.d(TAG, "AudioFocuss is started "+isPlayerInitiated);
        // Maps the change to two flags: full gain resumes at full volume, a duckable transient
        // loss keeps playing at volume 0.2, and the other listed losses pause; a value matching no
        // case leaves both false and so also pauses.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // user returned to the app
                duck = false;
                audioGain = true;
                Log.d(TAG, "AudioFocuss audiogain1");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioGain = false;
                duck = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                duck = true;
                audioGain = false;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                audioGain = false;
                duck = false;
                break;
        }

        // Mirrors the pause branch of doPlayPause: dismissable notification, PAUSED state,
        // listener told, save loop removed, with stopForeground(false) keeping the notification on
        // screen. An exception at any step is swallowed and leaves the later steps undone.
        if (!audioGain && !duck) {
            // lost audio focus for a while
            try {
                Log.d(TAG, "AudioFocuss crashing here 1");
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    Log.d(TAG, "AudioFocuss crashing here 2");
                    cancel=false;
                    trackQueue.setState(Constants.PlayerStatus.PAUSED);
                    stopForeground(false);
                    if(iMusicServiceModuleListener !=null) {
                        Log.d(TAG, "AudioFocuss crashing here 3");
                        iMusicServiceModuleListener.onPaused(trackQueue.getCurrentTrackPosition());
                    }
                    Log.d(TAG, "AudioFocuss crashing here 4");
                    if (handler != null){
                        Log.d(TAG, "AudioFocuss crashing here 5");
                        if (runnable != null){
                            Log.d(TAG, "AudioFocuss crashing here 5");
                            handler.removeCallbacks(runnable);
                            Log.d(TAG, "AudioFocuss crashing here 7");
                        }
                    }
                }
            } catch (Exception exception) {
            }
        } else {
            Log.d(TAG, "AudioFocuss crashing here 11");
            Log.d(TAG, "AudioFocuss robin ");
            // lost focus for a short time or gained focus
            try {
                // Resuming restarts the save loop and sets the volume before start; for example a
                // duckable loss gives duck true and 0.2f on both channels, while a gain gives
                // 1.0f.
                if (mediaPlayer != null) {
                    if (trackQueue != null) {
                        trackQueue.setState(Constants.PlayerStatus.PLAYING);
                        if (iMusicServiceModuleListener != null) {
                            iMusicServiceModuleListener.onPlaying(trackQueue.getCurrentTrackPosition());
                        }
                    }
                    cancel=true;
                    onEverySecond();
                    float volume = duck ? 0.2f : 1.0f;
                    mediaPlayer.setVolume(volume, volume);
                    mediaPlayer.start();
                }
            } catch (Exception exception) {
            }
        }
        Log.d(TAG, "doPlayPause: Notification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The notification is redrawn after either branch so its Play/Pause button and ongoing
            // flag match the new state; buildNotification throws when no track is loaded, and that
            // is caught here.
            notificationManager.notify(hashCode(), buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Saves the current playback state to the preferences every second
    public void onEverySecond(){
        // Removing the old task first keeps a single loop running; otherwise every play or load
        // would add another loop writing each second.
        if(handler!=null&&runnable!=null)
            handler.removeCallbacks(runnable);
        // A Handler made this way binds to the calling thread's Looper, so the loop runs on
        // whichever thread starts it, and that thread must have one.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer!=null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    // Without a queue and track, the previous JSON contents are written again
                    // unchanged. currentAudioPosition is whatever the queue last recorded, which
                    // getCurrentPosition updates when a client polls it and onPrepared sets on
                    // load.
                    if(trackQueue!=null&&currentTrackData!=null) {
                        try {
                            json.put("currentAudioDuration",trackQueue.getCurrentAudioDuration());
                            json.put("currentAudioPosition",trackQueue.getCurrentAudioPosition());
                            json.put("currentTrackPosition",trackQueue.getCurrentTrackPosition());
                            json.put("chapterName",currentTrackData.getTitle());
                            json.put("title",trackQueue.getAlbumTitle());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    myEdit.putString(Constants.Preference.CURRENT_SONG, json.toString());
                    // commit writes synchronously on the loop's thread each second; this string is
                    // what doUpdateQueue later parses to resume.
                    myEdit.commit();
                }
                // Reschedules itself every 1000 ms and runs until removeCallbacks is called on
                // pause, focus loss or destroy.
                handler.postDelayed(runnable,1000);
            }
        };
        // post runs the first save on the next turn of the Looper, after the current caller
        // returns, and the task keeps rescheduling itself from then on.
        handler.post(runnable);
    }

    @Override
    public void doPlayPause(String subscription, String function) {
        Log.d(TAG, "mediaplayerisnow playagain --> "+function);

        // Focus is requested before every toggle, pause included, with this service as the focus
        // listener.
        mAudioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

        // Both strings are stored for later calls: notification intents, enteredRadioPage and
        // muteAudio all replay them.
        this.isSubscribed = subscription;
        this.playAgain = function;
        // Without a loaded track (none yet, or the last load failed) there is nothing to toggle.
        if (mediaPlayer != null && currentTrackData != null) {
            // A playing player pauses unless this call is the "justloaded" start after a skip or
            // load, in which case playback restarts instead of pausing.
            if(mediaPlayer.isPlaying() && !(playAgain.equals("justloaded"))) {
                Log.d(TAG, "mediaplayerisnow --> pausing");
                mediaPlayer.pause();
                cancel = false;
                trackQueue.setState(Constants.PlayerStatus.PAUSED);
                stopForeground(false);
                if (iMusicServiceModuleListener != null) {
                    iMusicServiceModuleListener.onPaused(trackQueue.getCurrentTrackPosition());
                }
                if (handler != null) {
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
            }else{
                Log.d(TAG, "mediaplayerisnow --> starting");
                // Example: loading album A at index 3 with saved JSON for A index 3 sets
                // SongPrefStored to "Yes", so this first start keeps the saved position; skipping
                // to index 4 afterwards seeks to 0. playAgain then drops to "null" so the next
                // toggle pauses normally.
                if(playAgain.equals("justloaded")){
                    Log.d(TAG, "mediaplayerisnow --> Force Seeking to 0");
                    if(SongPrefStored.equals("Yes")&&SongPrefStoredPlayed==false){
                        SongPrefStoredPlayed=true;
                        Log.d(TAG, "mediaplayerisnow --> SongPrefStored");
                        SongPrefStored="null";
                    }else
                        mediaPlayer.seekTo(0);
                    playAgain="null";
                    SongPrefStored="null";
                }
                mediaPlayer.start();
                if (trackQueue != null) {
                    trackQueue.setState(Constants.PlayerStatus.PLAYING);
                    if (iMusicServiceModuleListener != null) {
                        iMusicServiceModuleListener.onPlaying(trackQueue.getCurrentTrackPosition());
                    }
                }
                // Ongoing is set before the notification is rebuilt below, and the save loop
                // restarts alongside playback.
                cancel = true;
                onEverySecond();
            }
            Log.d(TAG, "doPlayPause: Notification");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // notify redraws the shown notification, and updateNotification then reposts it
                // through startForeground with the same id, so the service is in the foreground
                // after either branch.
                notificationManager.notify(hashCode(), buildNotification());
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateNotification();
        }


    }

    @Override
    public void doUpdateSubcription(String subscription) {
        // Only records the value; it takes effect at the next skip button, completion or Play
        // check.
        this.isSubscribed=subscription;
    }

    @Override
    public void doSkipNext() {
        // Skipping is disabled when the queue's source is "radio".
        if(trackQueue!=null&&!trackQueue.getFrom().equals("radio"))
            try {
                int currentTrackPosition = trackQueue.getCurrentTrackPosition();
                // Clamps at the last index. Example: with 5 tracks, position 2 becomes 3, while
                // position 4 stays 4 and that index is passed on again.
                if (currentTrackPosition < trackQueue.getTrackList().size() - 1) {
                    currentTrackPosition++;
                }

                trackQueue.setCurrentTrackPosition(currentTrackPosition);
                // The load runs before doPlayPause("justloaded") so the start acts on the new
                // track, and the listener hears the new index in between.
                this.doUpdateQueue(trackQueue,isSubscribed);
                if (iMusicServiceModuleListener !=null) {
                    iMusicServiceModuleListener.onSkipNext(trackQueue.getCurrentTrackPosition());
                }
                // Keeps onCompletion from advancing again until onPrepared clears it.
                isSkipped=true;
                this.doPlayPause(isSubscribed,"justloaded");
            }catch (NullPointerException e){
                Log.d(TAG, "exp"+e);
            }
    }
    private void onPerformSkipNext(){
        // Auto-advance used by onCompletion: unlike doSkipNext it skips the radio check, stops at
        // the last track instead of passing it on, and does not call onSkipNext.
        if (trackQueue == null) {
            return;
        }

        int currentTrackPosition = trackQueue.getCurrentTrackPosition();
        // Returning at the last index means playback ends after the final track; the check below
        // then only guards positions past the end.
        if (currentTrackPosition == trackQueue.getTrackList().size() - 1) {
            return;
        }

            if (currentTrackPosition < trackQueue.getTrackList().size() - 1) {
                currentTrackPosition++;
            }

        isSkipped=true;
        trackQueue.setCurrentTrackPosition(currentTrackPosition);
        this.doUpdateQueue(trackQueue,isSubscribed);
        this.doPlayPause(isSubscribed,"justloaded");
    }

    @Override
    public void doSkipPrevious() {
        if(trackQueue!=null&&!trackQueue.getFrom().equals("radio"))
            try {
                int currentTrackPosition = trackQueue.getCurrentTrackPosition();
                // Position 0 stays 0, so Previous on the first track passes index 0 on again and
                // starts it with "justloaded", which seeks to 0 unless a resumed position is kept.
                if (currentTrackPosition > 0 && trackQueue.getTrackList().size() > 0) {
                    currentTrackPosition--;
                }

                trackQueue.setCurrentTrackPosition(currentTrackPosition);
                this.doUpdateQueue(trackQueue,isSubscribed);
                if (iMusicServiceModuleListener !=null) {
                    iMusicServiceModuleListener.onSkipPrevious(trackQueue.getCurrentTrackPosition());
                }
                isSkipped=true;
                this.doPlayPause(isSubscribed,"justloaded");
            }catch (NullPointerException e){

            }
    }

    @Override
    public void doUpdateQueue(TrackQueue trackQueue,String subscription) {

        this.isSubscribed = subscription;
        mAudioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        try {
            // Accepts the queue only if its list is non-empty and the current index is below its
            // size; otherwise nothing changes, this.trackQueue included. Example: with 3 tracks
            // index 3 is rejected and index 2 loads the third.
            if (trackQueue.getTrackList() != null && trackQueue.getTrackList().size() >= 1
                    && trackQueue.getTrackList().size() > trackQueue.getCurrentTrackPosition()) {
                this.trackQueue = trackQueue;
                TrackData newTrackData = trackQueue.getTrackList().get(trackQueue.getCurrentTrackPosition());

                // Returns early, leaving the player as it is, when the loaded track's link equals
                // the new track's id.
                if (currentTrackData != null && currentTrackData.getLink() != null && currentTrackData.getLink().equals(newTrackData.getId())) {
                    return;
                }
                notifData=trackQueue;
                // Stop and reset return the player to the idle state so a new data source can be
                // set; a null player is recreated instead.
                if (mediaPlayer != null) {
                    if(mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.reset();
                } else {
                    initMediaPlayer();
                }
                // The player holds no track until prepare below succeeds.
                this.currentTrackData = null;
                // Streams the link when any network is connected, otherwise plays the stored
                // offline path; a failure here or in prepare leaves currentTrackData null and
                // lands in the catch below.
                if(isNetworkAvailable())
                    mediaPlayer.setDataSource(newTrackData.getLink());
                else {
                    mediaPlayer.setDataSource(newTrackData.getOfflinePath());
                }
                // prepare blocks until the source is ready, so duration and seeking are usable for
                // the resume check below.
                mediaPlayer.prepare();
                // The loop's first save is deferred by post until after this method returns, by
                // which time currentTrackData is set.
                onEverySecond();
                Log.d(TAG, "doUpdateQueue:"+newTrackData.getTitle());
                this.currentTrackData = trackQueue.getTrackList().get(trackQueue.getCurrentTrackPosition());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Reads the saved JSON, falling back to the in-memory snapshot's string; an unparsable
            // stored value throws and skips the resume.
            json = new JSONObject(sharedPreferences.getString(Constants.Preference.CURRENT_SONG, String.valueOf(json)));
            // Resumes only when the saved album title and track index both match this load,
            // compared as strings. Example: saved title "A", currentTrackPosition 2 and
            // currentAudioPosition 65000, loading album "A" at index 2, seeks to 65000 ms and sets
            // SongPrefStored to "Yes"; a missing key throws JSONException and leaves
            // SongPrefStored unchanged.
            if(json!=null&&String.valueOf(json.get("title")).equals(trackQueue.getAlbumTitle())
                    &&String.valueOf(json.get("currentTrackPosition")).equals(trackQueue.getCurrentTrackPosition()+"")){
                SongPrefStored="Yes";
                mediaPlayer.seekTo(Integer.parseInt(String.valueOf(json.get("currentAudioPosition"))));
            }else
                SongPrefStored="null";



            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAudioPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public TrackQueue getTrackQueue() {
        return trackQueue;
    }

    @Override
    public void setIMusicServiceModuleListener(IMusicServiceModuleListener listener) {
        this.iMusicServiceModuleListener = listener;
    }

    @Override
    public void muteAudio(boolean shouldMute) {
        if(mediaPlayer!=null) {
            // Toggles first, then sets the volume only if the player ends up playing. Example:
            // called while paused with shouldMute true, playback starts at volume 0; called while
            // playing, it pauses and no volume is set.
            doPlayPause(isSubscribed,playAgain);
            if (mediaPlayer.isPlaying()) {
                float volume = shouldMute ? 0.0f : 1.0f;
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    @Override
    public int getAudioDuration() throws IllegalStateException{
        // Returns -1 when there is no player or getDuration throws IllegalStateException in the
        // player's current state.
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.getDuration();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean seekTo(int millis) throws IllegalStateException{
        // The result reports only whether a player exists; an IllegalStateException from the
        // player's state goes to the caller, as declared.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(millis);
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentPosition() {
        try {
            // Reports only while playing, so a paused player gives -1. Each call also stores the
            // position in the queue, which is the value the one-second save writes as
            // currentAudioPosition.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                trackQueue.setCurrentAudioPosition(mediaPlayer.getCurrentPosition());
                return mediaPlayer.getCurrentPosition();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public boolean clearMusicPlayer() {
        Log.d(TAG, "clearMusicPlayer: ");

        // Releases the player, removes the notification by its hashCode id and leaves the
        // foreground before asking the service to stop.
        clear();
        mNotificationManager.cancel(hashCode());

        stopForeground(true);
        stopSelf();

        return true;
    }

    /* ============================================================================================
     * Audio Callbacks
     * ============================================================================================
     */


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved: ");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletion: "+isSkipped);
        Log.d(TAG, "onCompletion isSubscribed: "+isSubscribed);

        // Advances only when the subscription is not "false" and the track ended on its own rather
        // than during a skip; the listener gets onAudioCompleted before onPerformSkipNext loads
        // and starts the next track.
        if(!isSubscribed.equals("false")) {
            if (!isSkipped) {
                if (trackQueue != null) {
                    iMusicServiceModuleListener.onAudioCompleted(trackQueue.getCurrentTrackPosition());
                }

                isSkipped = false;

                    onPerformSkipNext();
                Log.d(TAG, "onCompletion onPerformSkipNext called" );

            }

        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Clears the skip flag and copies the new track's position and duration into the queue for
        // clients and the save loop.
        isSkipped=false;
        if (trackQueue != null && mediaPlayer != null) {
            trackQueue.setCurrentAudioPosition(mediaPlayer.getCurrentPosition());
            trackQueue.setCurrentAudioDuration(mediaPlayer.getDuration());
        }


        // Starts only if the queue's state is already PLAYING, then brings the service to the
        // foreground with a fresh notification.
        if (trackQueue.getState().equals(Constants.PlayerStatus.PLAYING)) {
            mediaPlayer.start();

            Log.d(TAG, "onPrepared: updateNotification");

            updateNotification();
        }
        // The listener is told the track is playing whether or not start ran above.
        if (iMusicServiceModuleListener != null) {
            iMusicServiceModuleListener.onPlaying(trackQueue.getCurrentTrackPosition());
        }

    }

    @Override
    public void setSpeed(Float speed) {
        Log.i(TAG, "setSpeed: init");
        if(mediaPlayer!=null) {
            try {
                Log.i(TAG, "setSpeed: in");
                // A fresh PlaybackParams carries only the speed; any failure, such as an
                // unsupported speed, an unprepared player or a null speed, is logged and ignored.
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(speed);
                mediaPlayer.setPlaybackParams(playbackParams);
                Log.i(TAG, "setSpeed: Suc");
            }catch (Exception e){
                Log.i(TAG, "setSpeed: err");
            }
        }
    }




    /* ============================================================================================
     * Notification
     * ============================================================================================
     */


    private MediaPlayer mediaPlayer;


    private void updateNotification() {
        Log.d(TAG, "updateNotification: Notification");
        // startForeground needs a notification, and buildNotification throws when no track is
        // loaded, so in that case the service stays as it is.
        try {
            startForeground(hashCode(), buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Notification buildNotification() throws Exception{
        Log.d(TAG, "buildNotification: buildNotification");
        // No loaded track means nothing to show; the callers' catch blocks then skip the update.
        if (currentTrackData == null) {
            throw new NullPointerException();
        }
        // The middle action follows the player state: playing shows a Pause icon and label that
        // send PAUSE, otherwise Play sends PLAY.
        boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
        int resId = isPlaying ? R.drawable.ic_pause_white_24px : R.drawable.ic_play_arrow_white_24px;
        String action = isPlaying ? Constants.MediaAction.PAUSE : Constants.MediaAction.PLAY;

        // Tapping the notification body opens the intent from MusicUtil.nowPlayingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                new MusicUtil().nowPlayingIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (mediaSession == null)
            mediaSession = new MediaSessionCompat(getApplicationContext(), "session tag");
        MediaSessionCompat.Token token = mediaSession.getSessionToken();

        NotificationCompat.Builder builder;
        Log.d(TAG, "isSubscribed ---> "+isSubscribed);
                // From Android 8 on a channel is required; creating one with the same id again on
                // later builds is a no-op. The title is the current track of notifData and the
                // text joins artist and album, e.g. artist "X" and album "Y" give "X - Y".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// Create the NotificationChannel
                CharSequence name = getString(R.string.app_name);
                NotificationManager mNotificationManager = getApplicationContext().getSystemService(NotificationManager.class);
                mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_NAME, name, NotificationManager.IMPORTANCE_LOW));

                builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(notifData.getTrackList().get(notifData.getCurrentTrackPosition()).getTitle())
                        .setContentText(trackQueue.getArtistName() + " - " + trackQueue.getAlbumTitle())
                        .setOngoing(cancel)
                        .setWhen(System.currentTimeMillis())
                        .setChannelId(CHANNEL_NAME)
                        .addAction(R.drawable.ic_skip_previous_white_24px, "Previous", retrievePlaybackAction(Constants.MediaAction.SKIP_PREVIOUS))
                        .addAction(resId, isPlaying ? "Pause" : "Play", retrievePlaybackAction(action))
                        .addAction(R.drawable.ic_skip_next_white_24px, "Next", retrievePlaybackAction(Constants.MediaAction.SKIP_NEXT));
            } else {
                builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(notifData.getTrackList().get(notifData.getCurrentTrackPosition()).getTitle())
                        .setContentText(trackQueue.getArtistName() + " - " + trackQueue.getAlbumTitle())
                        .setOngoing(cancel)
                        .setWhen(System.currentTimeMillis())
                        .addAction(R.drawable.ic_skip_previous_white_24px, "Previous", retrievePlaybackAction(Constants.MediaAction.SKIP_PREVIOUS))
                        .addAction(resId, isPlaying ? "Pause" : "Play", retrievePlaybackAction(action))
                        .addAction(R.drawable.ic_skip_next_white_24px, "Next", retrievePlaybackAction(Constants.MediaAction.SKIP_NEXT));
                // The media style tied to the session token and public lock-screen visibility are
                // applied only in this pre-O branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(token)
                            .setShowActionsInCompactView(0, 1, 2, 3)
                    );
                }
            }
        return builder.build();


    }

    private PendingIntent retrievePlaybackAction(String which) {
        // Targets this service explicitly so a tap arrives in onStartCommand with the action
        // string; the three intents share request code 0 but stay distinct PendingIntents because
        // Intent.filterEquals compares their actions.
        ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(which);
        intent.setComponent(serviceName);
        return PendingIntent.getService(this, 0, intent, 0);
    }


    /* ============================================================================================
     * Media Session
     * ============================================================================================
     */

    private void setUpMediaSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session declares transport-control handling with an empty callback, so media
            // button events reaching it trigger nothing in this class.
            mSession = new MediaSession(getApplicationContext(), "Listener");
            mSession.setCallback(new MediaSession.Callback() {
            });
            mSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
    }

    private void updateMediaSession() throws NullPointerException {
        if (currentTrackData == null && trackQueue == null) {
            throw new NullPointerException();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Publishes the track's artist, album, title and queue duration with no album art,
            // then a fixed PLAYING state at position 1 and speed 1 that offers only the pause
            // action.
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, currentTrackData.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, currentTrackData.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, currentTrackData.getAlbumName())
                    .putString(MediaMetadata.METADATA_KEY_TITLE, currentTrackData.getTitle())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, trackQueue.getCurrentAudioDuration())
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null)
                    .build();

            mSession.setMetadata(metadata);

            PlaybackState state = new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING, 1, 1)
                    .setActions(PlaybackState.ACTION_PAUSE)
                    .build();

            mSession.setPlaybackState(state);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; getActiveNetworkInfo returns null with no network,
        // which counts as offline and selects the offline path.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
