/*
 * Runs under Robolectric: phoneState sends a phone-state broadcast, lets the main looper deliver
 * it and returns the first Crashlytics-tagged log line; the other test reads back the intent that
 * BroadCastUtils.displayMessage sent.
 */
package com.cybevio.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The phone-state receiver from the manifest, and the display-message broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private String phoneState(String state) {
        // Cleared on each call so that get(0) is this broadcast's log line.
        ShadowLog.clear();
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Delivery is queued on the main looper; without idling, the receiver has not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if nothing was logged under that tag.
        return ShadowLog.getLogsForTag("Crashlytics").get(0).msg;
    }

    @Test
    public void callReceiverLogsThePhoneState() {
        assertEquals("incoming call", phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("disc call", phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        // Off-hook gives the same message as idle.
        assertEquals("disc call", phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
    }

    @Test
    public void displayMessageBroadcastsTheFlagAndSelection() {
        BroadCastUtils.displayMessage(application, 3, "2:255");
        Intent sent = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(BroadCastUtils.DISPLAY_MESSAGE_ACTION, sent.getAction());
        assertEquals(3, sent.getIntExtra("FLAG", 0));
        assertEquals("2:255", sent.getStringExtra("select"));
    }
}
