/*
 * Binds Google Play's in-app billing service, then runs its calls on one single-thread executor
 * and posts every listener callback to the main looper. The calls are the support check, the
 * owned-purchase query, the buy intent and consumption. startSetup must connect first, because
 * every other call reads m_Service, which only the connection callback sets. A purchase spans two
 * steps: launchPurchaseFlow stores the request code and listener, and the host activity must pass
 * its onActivityResult to handleActivityResult, which verifies the signed JSON and answers through
 * finishPurchase. dispose unbinds and shuts the executor down, after which work queued by later
 * calls is rejected.
 */
package IAB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's client of Google Play's in-app billing service, version 3. Calls to the service run
 * on a background thread; every listener is answered on the UI thread. Each purchase is checked
 * with SHA1withRSA against the game's base64 X.509 public key, and one that fails is dropped.
 */
public class FunyoursIabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(FunyoursIabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(FunyoursIabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<String> purchaseTokens, List<FunyoursIabResult> results);
	}

	// Response codes of the billing service, and the helper's own.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * -1001 marks an exception or a failed send inside the helper; -1003 marks a purchase whose
	 * signature did not verify.
	 */
	public static final int IABHELPER_SERVICE_ERROR = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * Passed as the API version to every service call; startSetup asks whether this version
	 * supports ITEM_TYPE_INAPP.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "FunyoursIabHelper";

	Context m_Context;
	String m_PublicKey;
	boolean m_Debug = false;
	boolean m_Supported = false;
	IInAppBillingService m_Service;
	ServiceConnection m_Connection;
	/**
	 * A single worker thread, so service calls queue and run one at a time in the order they were
	 * submitted.
	 */
	ExecutorService m_Executor = Executors.newSingleThreadExecutor();
	/**
	 * Results are posted to the main thread, so listeners may touch views and other UI state.
	 */
	Handler m_Handler = new Handler(Looper.getMainLooper());
	/**
	 * m_RequestCode and m_PurchaseListener describe the one purchase in flight; a new
	 * launchPurchaseFlow overwrites both, so only the latest flow's listener is answered.
	 */
	int m_RequestCode;
	OnIabPurchaseFinishedListener m_PurchaseListener;

	public FunyoursIabHelper(Context context, String base64PublicKey)
	{
		// The application context is kept rather than the given one, so the binding does not hold
		// on to an activity that may be destroyed while the service stays bound.
		m_Context = context.getApplicationContext();
		m_PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_Debug = enable;
	}

	/** True once setup has found in-app billing supported. */
	public boolean inAppServiceSupported()
	{
		return m_Supported;
	}

	/** Binds the billing service and asks whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Calling setup again first drops the earlier binding, so two connections are not left
		// bound.
		if (m_Connection != null)
			m_Context.unbindService(m_Connection);
		m_Connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				logDebug("Billing service connected.");
				// m_Service is assigned here on the main thread and read by tasks on the executor;
				// the support check is queued after the assignment, so it sees the new binder.
				m_Service = IInAppBillingService.Stub.asInterface(binder);
				m_Executor.execute(() ->
				{
					FunyoursIabResult result;
					try
					{
						int response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
						result = new FunyoursIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported.");
					}
					catch (Exception e)
					{
						result = new FunyoursIabResult(IABHELPER_SERVICE_ERROR, "Billing service failed: " + e);
					}
					final FunyoursIabResult r = result;
					m_Handler.post(() ->
					{
						// m_Supported is written only on the main thread, just before the listener
						// runs, so inAppServiceSupported reflects this setup from inside the
						// callback on.
						m_Supported = r.isSuccess();
						listener.onIabSetupFinished(r);
					});
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Calls made after a disconnect find m_Service null; their tasks throw inside
				// their try blocks and report IABHELPER_SERVICE_ERROR.
				m_Service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind fails, the listener is called synchronously on the caller's thread, unlike
		// every other path, which posts it.
		if (!m_Context.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE))
		{
			m_Connection = null;
			listener.onIabSetupFinished(new FunyoursIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Asks the service for every owned in-app item, page by page; only verified ones are kept. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		m_Executor.execute(() ->
		{
			Inventory inventory = new Inventory();
			FunyoursIabResult result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			try
			{
				// A null token asks for the first page; each response may carry a token for the
				// next page, and an absent or empty token ends the loop.
				String continuationToken = null;
				do
				{
					Bundle owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
					int response = responseCode(owned);
					// A failing page stops paging, but purchases gathered from earlier pages stay
					// in the inventory handed to the listener.
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						result = new FunyoursIabResult(response, "Error refreshing inventory.");
						break;
					}
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are parallel: signature i belongs to purchase data i.
					for (int i = 0; i < data.size(); i++)
					{
						// Unverified purchases are logged and left out while the overall result
						// stays OK, so the listener only ever sees data signed with the key.
						if (verify(data.get(i), signatures.get(i)))
							inventory.m_Purchases.add(new Purchase(data.get(i), signatures.get(i)));
						else
							Log.w(TAG, "Purchase signature verification failed, skipped: " + data.get(i));
					}
					continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				}
				while (continuationToken != null && !continuationToken.isEmpty());
			}
			catch (Exception e)
			{
				result = new FunyoursIabResult(IABHELPER_SERVICE_ERROR, "Billing service failed: " + e);
			}
			final FunyoursIabResult r = result;
			// The inventory is passed even with an error result; on failure it holds whatever
			// pages were read before the error.
			m_Handler.post(() -> listener.onQueryInventoryFinished(r, inventory));
		});
	}

	/** Gets a buy intent for the sku and starts it; the result comes through handleActivityResult. */
	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		// Both are stored before the task runs, so a result arriving at handleActivityResult can
		// always be matched to this flow.
		m_RequestCode = requestCode;
		m_PurchaseListener = listener;
		m_Executor.execute(() ->
		{
			try
			{
				// The empty string is passed as the developer payload.
				Bundle buy = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				int response = responseCode(buy);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					// A refusal from the service ends the flow at once; finishPurchase is posted
					// so the listener still runs on the main thread.
					m_Handler.post(() -> finishPurchase(new FunyoursIabResult(response, "Unable to buy " + sku + "."), null));
					return;
				}
				final PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				m_Handler.post(() ->
				{
					try
					{
						logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
						// The buy screen must be started from the activity on the main thread; its
						// answer comes back to that activity's onActivityResult with this request
						// code.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e)
					{
						finishPurchase(new FunyoursIabResult(IABHELPER_SERVICE_ERROR, "Failed to send buy intent: " + e), null);
					}
				});
			}
			catch (Exception e)
			{
				m_Handler.post(() -> finishPurchase(new FunyoursIabResult(IABHELPER_SERVICE_ERROR, "Billing service failed: " + e), null));
			}
		});
	}

	/** Takes the result of the buy intent; false when it is not the pending purchase's request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A different request code, or no flow pending, is left to the caller's own handling; a
		// late result after finishPurchase has cleared the listener also returns false.
		if (requestCode != m_RequestCode || m_PurchaseListener == null)
			return false;

		// A null intent counts as a cancel. Example: RESULT_CANCELED with code 0 in the extras
		// becomes USER_CANCELED at the next check, while RESULT_OK with code 0, or with no code at
		// all, goes on to verification.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		logDebug("Purchase result: activity result " + resultCode + ", response " + response);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			finishPurchase(new FunyoursIabResult(response, "Purchase not completed."), null);
			return true;
		}

		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A null signature makes verify throw inside its try and return false, so an unsigned
		// purchase also fails verification.
		if (json == null || !verify(json, signature))
			finishPurchase(new FunyoursIabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed."), null);
		else
			finishPurchase(new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(json, signature));
		return true;
	}

	/** Consumes each token in turn; the listener, if any, gets one result per token. */
	public void consumeAsync(final List<String> purchaseTokens, final OnConsumeMultiFinishedListener listener)
	{
		m_Executor.execute(() ->
		{
			final List<FunyoursIabResult> results = new ArrayList<FunyoursIabResult>();
			// Tokens are consumed one after another, and a failure for one token does not stop the
			// rest, so results line up index by index with purchaseTokens.
			for (String token : purchaseTokens)
			{
				try
				{
					int response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), token);
					results.add(new FunyoursIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + token));
				}
				catch (Exception e)
				{
					results.add(new FunyoursIabResult(IABHELPER_SERVICE_ERROR, "Billing service failed: " + e));
				}
				logDebug(results.get(results.size() - 1).toString());
			}
			// Without a listener, consumption still happens and is only logged.
			if (listener != null)
				m_Handler.post(() -> listener.onConsumeMultiFinished(purchaseTokens, results));
		});
	}

	/** Unbinds the service and stops the background thread. */
	public void dispose()
	{
		if (m_Connection != null)
			m_Context.unbindService(m_Connection);
		m_Connection = null;
		m_Service = null;
		m_Supported = false;
		m_PurchaseListener = null;
		// shutdown lets already queued tasks finish but rejects new ones; a queued task that then
		// reaches the service finds m_Service null and reports a service error.
		m_Executor.shutdown();
	}

	void finishPurchase(FunyoursIabResult result, Purchase purchase)
	{
		// Reading and clearing the listener before calling it means each flow is answered at most
		// once.
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		m_PurchaseListener = null;
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
	}

	boolean verify(String json, String signature)
	{
		try
		{
			// The key is decoded and parsed on every call; any failure, such as bad base64, a bad
			// key or null input, is logged and treated as not verified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the JSON exactly as the service sent it, so
			// the string must not be reformatted before checking.
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	// A missing code means OK; older Play versions send it as a long.
	static int responseCode(Bundle b)
	{
		// Bundle.get may return an Integer or a Long, and Number covers both; a null bundle is
		// treated like a missing code.
		Object code = b == null ? null : b.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	void logDebug(String msg)
	{
		if (m_Debug)
			Log.d(TAG, msg);
	}
}
