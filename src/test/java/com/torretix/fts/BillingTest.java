/*
 * Drives UnityPlayerNativeActivity's billing calls under Robolectric against play, the service
 * object bound for Google Play's billing intent, and reads what the game was sent from the
 * UnityPlayer log. Each test generates a fresh RSA key pair: the public half is the key given to
 * RequestProduct, and sign produces SHA1withRSA signatures the helper accepts. requestProduct runs
 * first in the purchase tests, since it performs setup and the inventory query whose message is
 * the first one sent. Service calls run on the helper's background thread, so await polls and
 * drains the main looper until a condition holds.
 */
package com.torretix.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.torretix.sdk.MainActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * purchaseToken t1 is the token the consume test passes, so consuming it removes this
     * purchase.
     */
    private static final String JSON = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
    private KeyPair keys;
    private String key;
    private InAppBillingServiceStandIn play;
    private UnityPlayerNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // NO_WRAP gives a single-line base64 key, which the helper's DEFAULT decoding accepts.
        key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Application app = RuntimeEnvironment.getApplication();
        play = new InAppBillingServiceStandIn(app);
        // After this, binding the billing intent connects to play, which is how the helper's
        // startSetup reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @Test
    public void requestProductSendsInventoryAndConsumeUsesItUp() throws Exception {
        play.addOwnedPurchase(JSON, sign(JSON));
        requestProduct();
        // The inventory message uses Inventory's format: JSON, a semicolon, then the signature.
        assertEquals("UnitySendMessage(Shop, Owned, " + JSON + ";" + sign(JSON) + ")", messages().get(0));
        activity.tryToConsumePurchase(new String[] {"t1"});
        // Consumption runs in the background, so the test waits until play reports no owned
        // purchases left.
        await(() -> play.getPurchases(3, "com.torretix.fts", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void emptySkuIsRefusedAndCanceledPurchaseSendsNothing() {
        requestProduct();
        // An empty sku is refused at once and starts no flow, so the purchase that follows can
        // still start.
        assertFalse(activity.tryToStartPurchaseFlow("", "Shop", "Bought"));
        Intent screen = startPurchase();
        // A canceled buy screen ends the flow without a message, leaving only the inventory
        // message.
        activity.onActivityResult(UnityPlayerNativeActivity.REQUEST_RID, Activity.RESULT_CANCELED, screen);
        assertEquals(1, messages().size());
    }

    @Test
    public void purchaseFailingTheKeyNeverReachesTheGame() {
        // The bad signature drops the purchase from the inventory, which is sent empty, and the
        // later purchase result fails verification and sends nothing.
        play.addOwnedPurchase(JSON, "bad");
        requestProduct();
        startPurchase();
        activity.onActivityResult(UnityPlayerNativeActivity.REQUEST_RID, Activity.RESULT_OK, result(JSON, "bad"));
        assertEquals("UnitySendMessage(Shop, Owned, )", messages().get(0));
        assertEquals(1, messages().size());
    }

    @Test
    public void onActivityResultHandsPurchaseToHelper() throws Exception {
        requestProduct();
        startPurchase();
        activity.onActivityResult(UnityPlayerNativeActivity.REQUEST_RID, Activity.RESULT_OK, result(JSON, sign(JSON)));
        // Index 1, because index 0 is the inventory message from requestProduct.
        assertEquals("UnitySendMessage(Shop, Bought, " + JSON + ";" + sign(JSON) + ")", messages().get(1));
    }

    @Test
    public void myCardOpensWithExtras() {
        activity.MyCardInAppBilling("u1", "g1", "f1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u1", intent.getStringExtra("userId"));
        assertEquals("g1", intent.getStringExtra("gameId"));
        assertEquals("f1", intent.getStringExtra("facExtra"));
    }

    private void requestProduct() {
        activity.RequestProduct(key, "Shop", "Owned");
        // Waits for the inventory message, which arrives only after setup and the query have both
        // run on the background thread.
        await(() -> !messages().isEmpty());
    }

    /** Starts a purchase and returns the Play screen intent its buy intent opened. */
    private Intent startPurchase() {
        assertTrue(activity.tryToStartPurchaseFlow("gem", "Shop", "Bought"));
        ShadowActivity shadow = shadowOf(activity);
        // The buy intent is fetched on the background thread and started from a main-thread post,
        // hence the wait.
        await(() -> shadow.getLastIntentSenderRequest() != null);
        // The request code must be REQUEST_RID, the one the tests hand back to onActivityResult.
        assertEquals(UnityPlayerNativeActivity.REQUEST_RID, shadow.getLastIntentSenderRequest().requestCode);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String sign(String json) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    private static Intent result(String json, String signature) {
        // Shaped like the buy screen's answer: response code 0 with the purchase JSON and its
        // signature.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static List<String> messages() {
        List<String> sent = new ArrayList<>();
        // Calls the game received are logged under the UnityPlayer tag as text, and only those
        // lines are kept.
        for (String line : StartTest.playerLog())
            if (line.startsWith("UnitySendMessage(")) sent.add(line);
        return sent;
    }

    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // callbacks the helper posted get to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }
}
