/*
 * Stand-in for Unity's player, the engine that hosts the game. Not the engine: it keeps only the
 * members that the project calls, shows a plain view in place of the game's surface and logs what
 * it is told, including each message that the Java side sends to the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";
    private final Activity m_Activity;
    private final TextView m_View;

    public UnityPlayer(Activity activity) {
        m_Activity = activity;
        m_View = new TextView(activity);
        m_View.setText("Unity player (stand-in)");
        m_View.setFocusable(true);
        m_View.setFocusableInTouchMode(true);
    }

    /** The player settings: the meta-data of the activity that hosts the player. */
    public Bundle getSettings() {
        try {
            Bundle settings = m_Activity.getPackageManager()
                    .getActivityInfo(m_Activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            return settings != null ? settings : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init(" + glesMode + ", " + trueColor8888 + ")");
    }

    public View getView() {
        return m_View;
    }

    public void pause() { Log.i(TAG, "pause()"); }

    public void resume() { Log.i(TAG, "resume()"); }

    public void quit() { Log.i(TAG, "quit()"); }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged(" + newConfig.orientation + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        Log.i(TAG, "onKeyMultiple(" + keyCode + ", " + count + ", " + event.getCharacters() + ")");
        // Returns true for every event, without passing it on to a game.
        return true;
    }

    /** Sends a message to a game object's method in the game's scripts. */
    public static void UnitySendMessage(String target, String method, String message) {
        // Only logs; Unity would deliver the message to the named game object's method.
        Log.i(TAG, "UnitySendMessage(" + target + ", " + method + ", " + message + ")");
    }
}
