package com.example.host;

import android.app.Activity;

/**
 * The game's screen. Its manifest entry is marked RECPLAY_UI, so the SDK's toolbar may show on it.
 */
public class GameActivity extends Activity {
}
