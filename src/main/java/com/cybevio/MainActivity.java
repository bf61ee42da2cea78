package com.cybevio;

import com.facebook.react.ReactActivity;

/**
 * The app's React activity; the playback notification opens it.
 */
public class MainActivity extends ReactActivity {
}
