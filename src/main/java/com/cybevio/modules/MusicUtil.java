/*
 * Builds an intent for MainActivity with the action "navigateToLibrary"; nothing is started here,
 * and the caller decides how to use the intent.
 */
package com.cybevio.modules;

import android.content.Context;
import android.content.Intent;

import com.cybevio.MainActivity;

public class MusicUtil {
    public Intent nowPlayingIntent(Context context) {
        Intent nowPlayingIntent = new Intent(context, MainActivity.class);
        nowPlayingIntent.setAction("navigateToLibrary");
        return nowPlayingIntent;
    }
}
