/*
 * Hosts a Unity player inside a NativeActivity and forwards lifecycle, focus, configuration and
 * key events to it. It also exposes public methods that register for GCM push messages and run
 * Google Play in-app billing through one shared FunyoursIabHelper. Other public methods launch the
 * MyCard billing, web view and Facebook login or share activities. Billing results return to Unity
 * through UnitySendMessage, addressed by caller-supplied target and method names. The helper is
 * created only in RequestProduct, and tryToStartPurchaseFlow, tryToConsumePurchase and
 * onActivityResult all use it without creating it, so RequestProduct has to run first.
 */
package com.torretix.fts;

import IAB.FunyoursIabHelper;
import IAB.FunyoursIabResult;
import IAB.Inventory;
import IAB.Purchase;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.torretix.sdk.MainActivity;
import com.unity3d.player.UnityPlayer;

import customwebview.CustomWebView;
import customwebview.FBLogin;
import customwebview.FBShare;

import java.util.Arrays;

public class UnityPlayerNativeActivity extends NativeActivity 
{
	protected UnityPlayer mUnityPlayer;

    // Setup activity layout
    @Override 
	protected void onCreate (Bundle savedInstanceState) 
	{
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Passing null detaches the window surface from NativeActivity's own native callbacks, so
		// the Unity view set below can draw into it.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		// The fullscreen flag applies unless the player settings contain hide_status_bar set to
		// false, because a missing key defaults to true.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// gles_mode falls back to 1 when absent, and 32-bit colour stays off to match the RGB_565
		// window format set above.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		// The player view takes focus so that key events reach Unity.
		playerView.requestFocus();
	}
	
    public String GetNotifyToken()
    {
    	return GCMRegistrar.getRegistrationId(this);
    }    

    public void RegisterNotifyToken(String sender_id)
    {
    	// If either check throws, register is never reached and the sender ID below is not stored.
    	GCMRegistrar.checkDevice(this);
    	GCMRegistrar.checkManifest(this);
    	GCMRegistrar.register(this, sender_id);
    	// The sender ID is kept in a static field, so the service sees it whichever instance
    	// receives the push.
    	GCMIntentService.g_SenderID = sender_id; 
    }    
	
	// Quit Unity
	@Override protected void onDestroy ()
	{		
		// The billing helper is released and cleared before Unity quits, so any later null check
		// sees no live helper.
		if(m_IabHelper!= null)
		{
			m_IabHelper.dispose();
			m_IabHelper= null;
		}
		
	    // A failure here is only logged, so Unity still quits and super.onDestroy still runs.
	    try
	    {
	    	GCMRegistrar.onDestroy(this);
	    }
	    catch(Exception e)
	    {
	        Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	    }

		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events, which carry a repeat count or text, go straight to Unity;
		// every other key event takes the normal dispatch path.
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}

	public String GetVersionName()
	{
		// If the package lookup fails, the empty string is returned.
		String version = "";
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return version;
	}

	public void RequestProduct(String pVerifyGooglePlayCode, final String pTarget, final String pMethod)
	{	
        // The helper is built once; on later calls it is reused and a new verification code passed
        // in is ignored.
        if(m_IabHelper == null)
        {
            Log.d(TAG, "Creating IAB helper.");
            
            m_IabHelper = new FunyoursIabHelper(this, pVerifyGooglePlayCode);
            m_IabHelper.enableDebugLogging(true);
        }            

        // Setup and the inventory query start only while inAppServiceSupported reports false;
        // otherwise the method sends nothing back.
        if (!m_IabHelper.inAppServiceSupported())
        {
            Log.d(TAG, "Starting setup.");
            m_IabHelper.startSetup(new FunyoursIabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(FunyoursIabResult result) 
                {
                    Log.d(TAG, "Setup finished.");
                    if (result.isSuccess())
                    {
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        m_IabHelper.queryInventoryAsync(new FunyoursIabHelper.QueryInventoryFinishedListener() 
                        {
                            public void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory) 
                            {
                                Log.d(TAG, "Query inventory finished.");
                                if (!result.isFailure()) 
                                {
                                    // The inventory is sent as its toString text, and a failed
                                    // query sends no message, so the receiver gets no failure
                                    // signal.
                                    UnityPlayer.UnitySendMessage(pTarget,pMethod, inventory.toString());
                                }
                            }
                        });
                    }
                }
            });
        }
	}
	public boolean tryToStartPurchaseFlow(final String pSku, final String target, final String method)
	{	
		// A null or empty SKU returns false before the helper is touched.
		if(pSku == null || pSku.isEmpty())
			return false;
		
        // m_IabHelper has to exist already, since this method never creates it.
        Log.d(TAG, "Ask to Buy : " + pSku );
        
        // onActivityResult hands the result of this request to the helper.
        m_IabHelper.launchPurchaseFlow(this, pSku, REQUEST_RID, new FunyoursIabHelper.OnIabPurchaseFinishedListener() 
        {
            @Override
            public void onIabPurchaseFinished(FunyoursIabResult result, Purchase info) 
            {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
                if (result.isFailure()) 
                {
                    return;
                }    
                else
                { 
                	// The message is the purchase's original JSON, then a semicolon, then its
                	// signature, and a failed purchase sends nothing.
                	UnityPlayer.UnitySendMessage(target, method, info.getOriginalJson() + ";" +  info.getSignature());
                }
            }

        });
                // A return of true means only that the flow was launched; the outcome arrives
                // later through the listener.
                return true;
	}
	

	public void tryToConsumePurchase(final String[] token)
	{	
			// Consumption is posted to the UI thread with a null listener, so no completion is
			// reported back to Unity.
			runOnUiThread(new Runnable() 
			{
	            public void run() 
	            {
	                m_IabHelper.consumeAsync(Arrays.asList(token), null);
	            }
	        });
	}

	
	/**
	 * The helper recognises its own purchase results in onActivityResult by this request code.
	 */
	static final int REQUEST_RID = 40128;
	private static final String TAG = "FTS";
    /**
     * The helper stays null until RequestProduct creates it and is cleared again in onDestroy.
     */
    FunyoursIabHelper m_IabHelper = null;
    public void MyCardInAppBilling(String userid, String gameid, String facextra )
    {
    	// MainActivity receives the three values under the keys userId, gameId and facExtra.
    	Intent MainIntent = new Intent(UnityPlayerNativeActivity.this, MainActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("userId", userid);
    	bundle.putString("gameId", gameid);
    	bundle.putString("facExtra", facextra);
    	MainIntent.putExtras(bundle);
    	startActivity(MainIntent);
    }
    
    
    public void OpenUrl( String url,
    		String pTarget,
    		String pMethod,
    		String pReceive) 
    {
    	// A null or empty URL is ignored and no activity starts.
    	if ( url != null && !url.isEmpty() )
    	{
	    	Intent WebViewIntent = new Intent(this, CustomWebView.class);
	
			WebViewIntent.putExtra("url", url);
			WebViewIntent.putExtra("target", pTarget);
	        WebViewIntent.putExtra("method", pMethod);
	        WebViewIntent.putExtra("receive", pReceive);
	
			startActivity( WebViewIntent );
    	}
    }
    
    
    public void FBOpen(String Target, String Method )
    {
    	System.out.println("FBOpen Target = " + Target + ", Method = " + Method );
    	
    	// Only empty strings block the launch; a null target or method still passes this check,
    	// because "".equals(null) is false.
    	if ( !"".equals(Target) && !"".equals(Method) )
    	{
    		Intent FBLoginIntent = new Intent(this, FBLogin.class);
    		FBLoginIntent.putExtra("target", Target);
    		FBLoginIntent.putExtra("method", Method);
    	
    		startActivity(FBLoginIntent);
    	}
    }
    public void FBSharing( 	String Target, 
    						String Method , 
    						String TitleName, 
    						String Caption, 
    						String Description, 
    						String LinkUrl, 
    						String PictureUrl 
    						)
	{
    	System.out.println("FBSharing Target = " + Target + ", Method = " + Method );
    	
       // The same rule as FBOpen applies: empty strings skip the share, while null values go
       // through.
       if(!"".equals(Target) && !"".equals(Method))
	   {
	   		Intent FBShareIntent = new Intent(this, FBShare.class);
    	   	FBShareIntent.putExtra("target",		Target);
    	   	FBShareIntent.putExtra("method", 		Method);
    		FBShareIntent.putExtra("titlename", 	TitleName);
    		FBShareIntent.putExtra("caption",	 	Caption);
    		FBShareIntent.putExtra("description", 	Description);
    		FBShareIntent.putExtra("link", 			LinkUrl);
    		FBShareIntent.putExtra("picture", 		PictureUrl);
    		startActivity( FBShareIntent );
	   }
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Results the helper does not claim, such as those with other request codes, pass on to
        // the default handling.
        if (m_IabHelper.handleActivityResult(requestCode, resultCode, data))
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
