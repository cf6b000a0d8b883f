package customwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.torretix.fts.R;
import com.torretix.fts.StartTest;
import com.torretix.fts.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebAndFacebookTest {
    private UnityPlayerNativeActivity game;

    @Before
    public void startGame() {
        Session.setActiveSession(null);
        game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String lastSent() {
        java.util.List<String> log = StartTest.playerLog();
        return log.get(log.size() - 1);
    }

    private static void cacheFacebookToken(String token) {
        Bundle state = new Bundle();
        SharedPreferencesTokenCachingStrategy.putToken(state, token);
        SharedPreferencesTokenCachingStrategy.putExpirationDate(state, new Date(System.currentTimeMillis() + 3600000L));
        SharedPreferencesTokenCachingStrategy.putLastRefreshDate(state, new Date());
        SharedPreferencesTokenCachingStrategy.putSource(state, AccessTokenSource.WEB_VIEW);
        SharedPreferencesTokenCachingStrategy.putPermissions(state, Arrays.asList("public_profile"));
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(state);
    }

    @Test
    public void openUrlSendsTheFragmentOrUrlWithTheMarkerAndTheBackKeySendsEmpty() {
        game.OpenUrl("", "Web", "OnPage", "token=");
        assertNull(shadowOf(game).getNextStartedActivity());

        String[][] cases = {
            {"http://localhost/done#token=abc", "token=abc"},
            {"http://localhost/done?token=abc", "http://localhost/done?token=abc"},
        };
        for (String[] c : cases) {
            game.OpenUrl("http://localhost/login", "Web", "OnPage", "token=");
            CustomWebView page = open(CustomWebView.class);
            WebView webView = (WebView) page.findViewById(R.id.CustomWebView);
            assertEquals("http://localhost/login", shadowOf(webView).getLastLoadedUrl());

            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c[0]);
            assertEquals("UnitySendMessage(Web, OnPage, " + c[1] + ")", lastSent());
            assertTrue(page.isFinishing());
        }

        game.OpenUrl("http://localhost/login", "Web", "OnPage", "token=");
        open(CustomWebView.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("UnitySendMessage(Web, OnPage, )", lastSent());
    }

    @Test
    public void fbOpenSendsTheCachedTokenAndNeedsATarget() {
        game.FBOpen("", "OnLogin");
        assertNull(shadowOf(game).getNextStartedActivity());

        cacheFacebookToken("cached-token");
        game.FBOpen("Login", "OnLogin");
        FBLogin login = open(FBLogin.class);
        assertEquals("UnitySendMessage(Login, OnLogin, cached-token)", lastSent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void fbSharingShowsTheFeedDialogWithTheFields() {
        cacheFacebookToken("cached-token");
        game.FBSharing("Share", "OnShare", "Title", "Caption", "Description", "http://localhost/link", "http://localhost/pic.png");
        open(FBShare.class);

        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof WebDialog) dialog = shown;
        String url = shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("dialog/feed"));
        for (String field : new String[] {"name=Title", "caption=Caption", "description=Description", "access_token=cached-token"})
            assertTrue(url, url.contains(field));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
