/*
 * Checks that UnityPlayerNativeActivity creates the player, gives its view focus and full screen,
 * and forwards key events, configuration changes, window focus, pause and destroy to it. playerLog
 * collects the messages logged under the UnityPlayer tag, one per call, and the other tests read
 * it to see what the game was told.
 */
package com.torretix.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Messages come back in logging order, so index 0 is the first call the player received.
     */
    public static List<String> playerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void startsThePlayerFullScreenAndPassesItsLifecycle() {
        ActivityController<UnityPlayerNativeActivity> controller =
                Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        UnityPlayerNativeActivity activity = controller.get();

        View playerView = activity.mUnityPlayer.getView();
        assertTrue(((TextView) playerView).getText().toString().contains("Unity player"));
        assertTrue(playerView.hasFocus());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // This constructor builds an ACTION_MULTIPLE event carrying the characters ab, which must
        // reach the player as onKeyMultiple(0, 0, ab).
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Every step must show in the log: the landscape change arrives as
        // configurationChanged(2), and destroy as quit().
        controller.configurationChange(landscape).windowFocusChanged(true).pause().destroy();
        // init(1, false) must come before any other call, including resume().
        assertEquals("init(1, false)", playerLog().get(0));
        assertTrue(playerLog().containsAll(java.util.Arrays.asList(
                "resume()", "configurationChanged(2)", "windowFocusChanged(true)", "pause()", "quit()", "onKeyMultiple(0, 0, ab)")));
    }

    @Test
    public void versionNameIsTheManifests() {
        UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        // GetVersionName must return the versionName declared in the manifest.
        assertEquals("1.0", activity.GetVersionName());
    }
}
