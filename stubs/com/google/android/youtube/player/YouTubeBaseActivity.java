// Stand-in for the YouTube Android Player API (not on Maven Central): the base activity that
// hosts a YouTubePlayerView. Only what this app calls.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
