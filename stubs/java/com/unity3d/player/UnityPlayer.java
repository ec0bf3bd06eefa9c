/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is the game's host program, not served by
 * any registry). Only UnitySendMessage is called, by name, from the SDK; it keeps every message
 * in order, as {game object, method, message}, so the game (or an example) can read them back.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
    }
}
