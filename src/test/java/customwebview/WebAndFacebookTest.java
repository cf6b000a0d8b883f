/*
 * Exercises the game's web and Facebook entry points: OpenUrl with CustomWebView, FBOpen with
 * FBLogin, and FBSharing with FBShare. Each call starts an activity from the game; open takes that
 * intent, checks its class, sets the activity up under Robolectric and drains the main looper.
 * What the game receives is read as the last line of StartTest.playerLog. A Facebook login
 * succeeds when a token is saved into the SDK's shared-preferences cache beforehand, and is
 * cancelled by returning RESULT_CANCELED to the login screen the activity started.
 */
package customwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebAndFacebookTest {
    private UnityPlayerNativeActivity game;

    @Before
    public void startGame() throws Exception {
        // Facebook's Session keeps the first test's application for its token cache: each test starts it anew
        Field staticContext = Session.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        staticContext.set(null, null);
        // Clearing the active session keeps an open or closed session left by one test from
        // changing how FBLogin starts in the next.
        Session.setActiveSession(null);
        game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the very intent the game started, so it receives the same
        // extras.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs whatever the activity or the Facebook SDK posted to the main thread during
        // setup.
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
        // The expiry is an hour ahead, so the cached token is still valid when FBLogin reads it.
        SharedPreferencesTokenCachingStrategy.putExpirationDate(state, new Date(System.currentTimeMillis() + 3600000L));
        SharedPreferencesTokenCachingStrategy.putLastRefreshDate(state, new Date());
        SharedPreferencesTokenCachingStrategy.putSource(state, AccessTokenSource.WEB_VIEW);
        SharedPreferencesTokenCachingStrategy.putPermissions(state, Arrays.asList("public_profile"));
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(state);
    }

    @Test
    public void openUrlSendsTheFragmentOrUrlWithTheMarkerAndTheBackKeySendsEmpty() {
        // An empty url starts no activity.
        game.OpenUrl("", "Web", "OnPage", "token=");
        assertNull(shadowOf(game).getNextStartedActivity());

        // Each row pairs the URL the page navigates to with what the game must receive. The
        // fragment alone is sent when it holds the marker, otherwise the whole URL; a bar inside
        // the value is kept as is.
        String[][] cases = {
            {"http://localhost/done#token=abc", "token=abc"},
            {"http://localhost/done?token=abc", "http://localhost/done?token=abc"},
            {"http://localhost/done#token=a|b", "token=a|b"},
        };
        for (String[] c : cases) {
            game.OpenUrl("http://localhost/login", "Web", "OnPage", "token=");
            CustomWebView page = open(CustomWebView.class);
            WebView webView = (WebView) page.findViewById(R.id.CustomWebView);
            assertEquals("http://localhost/login", shadowOf(webView).getLastLoadedUrl());

            // Calling the WebViewClient directly acts as the page navigating to that URL.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c[0]);
            assertEquals("UnitySendMessage(Web, OnPage, " + c[1] + ")", lastSent());
            assertTrue(page.isFinishing());
        }

        game.OpenUrl("http://localhost/login", "Web", "OnPage", "token=");
        // Pressing back on the page sends an empty string.
        open(CustomWebView.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("UnitySendMessage(Web, OnPage, )", lastSent());
    }

    @Test
    public void fbOpenSendsTheCachedTokenAndNeedsATarget() {
        // An empty target starts no activity.
        game.FBOpen("", "OnLogin");
        assertNull(shadowOf(game).getNextStartedActivity());

        cacheFacebookToken("cached-token");
        game.FBOpen("Login", "OnLogin");
        FBLogin login = open(FBLogin.class);
        // With a cached token, FBLogin sends it without any login screen and finishes at once.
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
        // The feed dialog's URL must carry the title, caption, description and the cached token as
        // query fields.
        for (String field : new String[] {"name=Title", "caption=Caption", "description=Description", "access_token=cached-token"})
            assertTrue(url, url.contains(field));
    }

    @Test
    public void fbLoginAndSharingSendEmptyWhenTheLoginIsCanceled() {
        game.FBOpen("Login", "OnLogin");
        // With no cached token, FBLogin starts a login screen, which cancelLogin answers with a
        // cancel.
        cancelLogin(open(FBLogin.class));
        assertEquals("UnitySendMessage(Login, OnLogin, )", lastSent());

        game.FBSharing("Share", "OnShare", "Title", "Caption", "Description", "http://localhost/link", "http://localhost/pic.png");
        cancelLogin(open(FBShare.class));
        assertEquals("UnitySendMessage(Share, OnShare, )", lastSent());
    }

    private static void cancelLogin(Activity activity) {
        // The result returns to the activity's onActivityResult as a cancelled login carrying no
        // data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fbSharingPresentsTheShareDialogOfTheFacebookAppOnceAcrossARecreate() {
        // The brand, debuggable flag, provider cursor and resolve info below set the device up so
        // the SDK finds the Facebook app's provider and platform activity; FBShare is then
        // expected to start that activity instead of the web dialog.
        ShadowBuild.setBrand("generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
            Uri.parse("content://com.facebook.katana.provider.PlatformProvider/versions"), new BaseCursor() {
                private boolean read;
                // moveToNext alternates between true and false, so the cursor yields exactly one
                // row.
                @Override public boolean moveToNext() { return read = !read; }
                // Every column lookup gives index 0, and getInt returns the same value for it.
                @Override public int getColumnIndex(String column) { return 0; }
                @Override public int getInt(int column) { return 20130618; }
                @Override public void close() {}
            });
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.facebook.platform.PLATFORM_ACTIVITY")
            .setPackage("com.facebook.katana").addCategory(Intent.CATEGORY_DEFAULT), facebookApp);

        game.FBSharing("Share", "OnShare", "Title", "Caption", "Description", "http://localhost/link", "http://localhost/pic.png");
        ActivityController<FBShare> share = Robolectric.buildActivity(FBShare.class, shadowOf(game).getNextStartedActivity()).setup();
        // The first FBShare starts the platform intent.
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", shadowOf(share.get()).getNextStartedActivity().getAction());
        // After recreate the restored FBShare must not start it again, so the share dialog is
        // presented only once.
        share.recreate();
        assertNull(shadowOf(share.get()).getNextStartedActivity());
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree for the first WebView; returns null when there is
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
