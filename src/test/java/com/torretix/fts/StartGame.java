/*
 * Starts UnityPlayerNativeActivity through its full Robolectric setup and prints the player view's
 * text and every line logged under the UnityPlayer tag; it asserts nothing.
 */
package com.torretix.fts;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the game as Android does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        UnityPlayerNativeActivity game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        System.out.println("Screen: " + ((TextView) game.mUnityPlayer.getView()).getText());
        System.out.println("Player was told: " + StartTest.playerLog());
    }
}
