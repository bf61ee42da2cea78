/*
 * Sends a broadcast under the fixed DISPLAY_MESSAGE_ACTION string, carrying an integer flag and a
 * selection string as extras; receivers read them back using the FLAG and selectedList keys.
 */
package com.cybevio.modules;

import android.content.Context;
import android.content.Intent;

public class BroadCastUtils {

    public static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    public static final String FLAG = "FLAG";
    public static final String FILTERFLAG = "FILTERFLAG";
    public static final String selectedList = "select";

    public static final String onDisConnectedCall = "onDisconnectedCall";
    public static final String addFlag = "ADDFLAG";


    /**
     * Builds a new intent on each call, so every broadcast carries only these two extras.
     */
    public static void displayMessage(Context context, int flag, String selectedAyaSet) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(FLAG, flag);
        intent.putExtra(selectedList, selectedAyaSet);
        context.sendBroadcast(intent);
    }
}
