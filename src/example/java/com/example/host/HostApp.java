package com.example.host;

import android.app.Application;

/**
 * The game's Application. The game decides when to start the SDK (the examples and tests call
 * {@code RecPlay.initialize} once they have set up the device state they need).
 */
public class HostApp extends Application {
}
