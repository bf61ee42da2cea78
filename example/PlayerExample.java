/*
 * Reads a queue, wraps it in an AndroidHost and then calls MusicPlayerModule in the order a JS
 * session would: initialize, load, pause, play, skip forward and back, seek, query and clear. Each
 * call that hands work to the service is followed by step(), which delivers started intents and
 * unbinds and runs the main looper before printing and draining the events. Replies print from
 * their callbacks as soon as the module invokes them, so a reply can print before the events of
 * the same call.
 */
import com.cybevio.AndroidHost;
import com.cybevio.modules.MusicPlayerModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: launches MainActivity and plays the JS side against MusicPlayerModule, printing every
 * callback and AudioEvent. The queue comes from the JSON file named by -Dqueue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    private AndroidHost host;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("queue", "example/queue.json");
        JSONObject queue = AndroidHost.readQueue(file);
        host = new AndroidHost(queue);
        MusicPlayerModule js = host.module;
        System.out.println("JS found " + js.getName() + "; queue " + file);

        js.initializeMusicPlayer(reply("initializeMusicPlayer", "success"), reply("initializeMusicPlayer", "error"));
        step();
        js.loadAudioTrack(new NativeMap(queue), "library", "true");
        step();
        js.playPauseAudio("true", "pause", reply("playPauseAudio", "success"), reply("playPauseAudio", "error"));
        step();
        js.playPauseAudio("true", "play", reply("playPauseAudio", "success"), reply("playPauseAudio", "error"));
        step();
        js.skipToNext(reply("skipToNext", "success"), reply("skipToNext", "error"));
        step();
        js.skipToPrevious(reply("skipToPrevious", "success"), reply("skipToPrevious", "error"));
        step();
        // Milliseconds: 30000 puts playback 30 s into a track that AndroidHost makes 180000 ms
        // long.
        js.seekAudio(30000);
        step();
        // The position and service queries reply without a step; the step after clearAudioPlayer
        // lets the host deliver the unbind.
        js.getCurrentAudioPosition(reply("getCurrentAudioPosition", "success"), reply("getCurrentAudioPosition", "error"));
        js.isServiceStarted(reply("isServiceStarted", "success"));
        js.clearAudioPlayer(reply("clearAudioPlayer", "success"));
        step();
    }

    private Callback reply(String call, String kind) {
        return args -> System.out.println(call + " " + kind + ": " + Arrays.toString(args));
    }

    /** Lets Android deliver what the last call started, then prints the events JS received. */
    private void step() {
        host.deliver();
        for (JSONObject event : host.events) {
            System.out.println("AudioEvent: " + event);
        }
        host.events.clear();
    }
}
