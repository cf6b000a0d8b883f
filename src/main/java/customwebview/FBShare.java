/*
 * Shares a link post to Facebook for a Unity caller, using the intent extras for the target,
 * method, title, caption, description, link and picture. If the native share dialog is available,
 * onCreate presents it through UiLifecycleHelper, and onActivityResult finishes the activity when
 * it returns. Otherwise onCreate opens or restores a Facebook Session, and once it is open the web
 * feed dialog is shown, which finishes the activity on any outcome. Each lifecycle method checks
 * canPresentShareDialog again to choose between the two paths, so every method must take the same
 * path. A back press or a closed session tells Unity with an empty string.
 */
package customwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

public class FBShare extends Activity{

	private String			   m_Target = "";
    private String 			   m_Method = "";
    private String 			   m_TitleName = "";
    private String 			   m_Caption = "";
  	private String 			   m_Description = "";
	private String 			   m_LinkUrl = "";
	private	String 			   m_PictureUrl = "";
    /**
     * Forwards lifecycle events to the Facebook SDK. It is created in onCreate, and onResume,
     * onPause and onDestroy use it, so they rely on onCreate having run.
     */
    private UiLifecycleHelper  uiHelper;
  
    /**
     * The one callback for every session open on the web path; onStart registers it and onStop
     * removes it.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
    protected void onCreate(Bundle saveInstanceState) 
    {
    	System.out.println("======FBShare onCreate");
    	
        super.onCreate(saveInstanceState);
        m_Target      = getIntent().getStringExtra("target");
    	m_Method      = getIntent().getStringExtra("method");
    	m_TitleName   = getIntent().getStringExtra("titlename");
    	m_Caption     = getIntent().getStringExtra("caption");
 		m_Description = getIntent().getStringExtra("description");
 		m_LinkUrl     = getIntent().getStringExtra("link");
 		m_PictureUrl  = getIntent().getStringExtra("picture");
  		
  		// No status callback is given here, because results of the native dialog are handled in
  		// onActivityResult.
  		uiHelper = new UiLifecycleHelper(this, null);
	 	uiHelper.onCreate(saveInstanceState);
	 	
	 	if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
	   	{
	   		System.out.println("======FBShare OpenSuccess");
	   	    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
	   	    .setName(m_TitleName)
	   	    .setCaption(m_Caption)
	   	    .setDescription(m_Description)
	   	    .setLink(m_LinkUrl)
	   	    .setPicture(m_PictureUrl)
	   	    .build();	   	    
	   	    // The dialog is presented only on a fresh start, so it is not shown again when the
	   	    // activity is recreated with saved state.
	   	    if (saveInstanceState == null) uiHelper.trackPendingDialogCall(shareDialog.present());
	   	} 
	   	else 
	   	{
	   		System.out.println("======FBShare OpenFail");
	   	    // The session is chosen in order: the active one, then one restored from saved state
	   	    // if there is any, then a new one. It is then made active, so the later lifecycle
	   	    // methods and publishFeedDialog find it.
	   	    Session session = Session.getActiveSession();
            if (saveInstanceState != null) 
            {
                session = Session.restoreSession(this, null, statusCallback, saveInstanceState);
            }

            if (session == null) 
            {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            
            // A token is already cached here, so openForRead can open the session; the outcome
            // arrives through statusCallback.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
	   		{
	   			System.out.println("session.getState().equals(SessionState.CREATED_TOKEN_LOADED)");
	   			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
	   			
  				if (!session.isOpened() && !session.isClosed()) 
	  			{
	  				System.out.println("======FBShare !session.isOpened() && !session.isClosed() YES!!");
	  				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));	
	  			}
	  			else if(session.isClosed())
	  			{
	  				System.out.println("======FBShare session.isClosed()");
	   				Session.openActiveSession(this, true, statusCallback);
	  			} 
  			}   
  			else 
  			{  				
	  			// A session that is neither open nor closed is opened for reading. A closed one
	  			// goes through openActiveSession with login UI allowed. An already open one shows
	  			// the feed dialog at once.
	  			if (!session.isOpened() && !session.isClosed()) 
	  			{
	  				System.out.println("======FBShare !session.isOpened() && !session.isClosed() YES!!");
	  				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));	
	  			}
	  			else if(session.isClosed())
	  			{
	  				System.out.println("======FBShare session.isClosed()");
	   				Session.openActiveSession(this, true, statusCallback);
	  			} 
	  			else
	  			{
	  				System.out.println("======FBShare session.isOpened()");
	  				publishFeedDialog();
	  			}
  			}
  			
	   	}
	}
    
	/**
	 * Posts the same fields as the native dialog through a web feed dialog bound to the active
	 * session, so that session must already be open.
	 */
	private void publishFeedDialog() 
	{
		System.out.println("======FBShare publishFeedDialog");		
	    Bundle params = new Bundle();
	    params.putString("name", m_TitleName);
	    params.putString("caption", m_Caption);
	    params.putString("description", m_Description);
	    params.putString("link", m_LinkUrl);
	    params.putString("picture", m_PictureUrl);

	    final WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
	        {

	            @Override
	            public void onComplete(Bundle values, FacebookException error) 
	            {
	            	System.out.println("======FBShare publishFeedDialog Complete");
	                // Every branch, whether posted, not posted, cancelled or failed, just finishes
	                // the activity, and nothing is sent to Unity from this listener.
	                if (error == null) 
	                {
	                    final String postId = values.getString("post_id");
	                    if (postId != null) 
	                    {
	                    	System.out.println("======FBShare publishFeedDialog postId != null");
	                        finish();
	                    } 
	                    else 
	                    {
	                    	System.out.println("======FBShare publishFeedDialog postId = null");
	                        finish();
	                    }
	                } 
	                else if (error instanceof FacebookOperationCanceledException) 
	                {
	                    // User clicked the "x" button
	                    finish();
	                } 
	                else 
	                {	                    	
	                    finish();
	                }
	            }

	        })
	        .build();
	        feedDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		System.out.println("======FB onKeyDown");
     	// As in the web view activity, back sends an empty string so Unity treats the share as
     	// cancelled.
     	if(keyCode == KeyEvent.KEYCODE_BACK) 
     	{
     		UnityPlayer.UnitySendMessage(m_Target, m_Method, ""); 		
     	}
   		return super.onKeyDown(keyCode, event);
   	}
		
	private class SessionStatusCallback implements Session.StatusCallback 
	{
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	System.out.println("======FB SessionStatusCallback");
            // On the web path an opened session triggers the feed dialog. A closed session reports
            // an empty string to Unity and ends the activity. Other states, such as still opening,
            // are ignored until a later call.
            if (session.isOpened() && !FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
            {
                publishFeedDialog();
            }
            else if (session.isClosed())
            {
                UnityPlayer.UnitySendMessage(m_Target, m_Method, "");
                finish();
            }
        }
    }
	
	@Override
	public void onStart() 
	{
		System.out.println("======FBShare onStart");
		// getActiveSession was set in onCreate, which runs before onStart, so it is not null here
		// on the web path.
		if (!FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
		{
	        Session.getActiveSession().addCallback(statusCallback);
	    }
	    super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		System.out.println("======FBShare onStop");
	    if (!FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
	    {
	        Session.getActiveSession().removeCallback(statusCallback);
	    }
	    super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("======FBShare onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// On the native path the dialog's result goes to uiHelper, which calls back with error or
		// success and both finish the activity. Otherwise the result, such as a login, goes to the
		// session.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
		{
 			uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() 
 			{
 				@Override
 				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
 				{
 					Log.e("Activity", String.format("Error: %s", error.toString()));
 					finish();
 				}
 				@Override
 				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
 				{
 					Log.i("Activity", "Success!");
 					finish();
 				}
 			});
 			
 		}
 		else
 		{
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
 		}
 	}
		
	@Override
    protected void onResume() 
	{
		System.out.println("======FBShare onResume");
		uiHelper.onResume();
	    super.onResume();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		System.out.println("======FBShare onSaveInstanceState");
		super.onSaveInstanceState(outState);
	 	// Saves whatever onCreate restores on the matching path: the pending dialog call through
	 	// uiHelper, or the session itself.
	 	if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
	 	{
		 	uiHelper.onSaveInstanceState(outState);
	 	}
	 	else
	 	{
	 		Session session = Session.getActiveSession();
	         Session.saveSession(session, outState);
	 	}
	}
		
 	@Override
  	public void onPause() 
 	{
 		System.out.println("======FBShare onPause");
 		super.onPause();
 		// uiHelper is told after super, matching the order in onDestroy below.
 		uiHelper.onPause();
 	}
 	
 	@Override
 	public void onDestroy() 
 	{
 		System.out.println("======FBShare onDestroy");
 		super.onDestroy();
 		uiHelper.onDestroy();
 	}
	
}
