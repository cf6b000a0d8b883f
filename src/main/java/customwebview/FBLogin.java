/*
 * Gets a Facebook access token through the SDK's Session and sends it to the Unity object and
 * method named in the launching intent, then finishes. onCreate restores or creates the active
 * session and then, by its state, opens it, reopens it, or sends the token at once when it is
 * already open. Later state changes arrive through SessionStatusCallback. An empty string is sent
 * whenever the login ends without a token, either because the session closes or because the user
 * presses back. The lifecycle methods keep the callback registered while started, forward login
 * results to the session, and save it across recreation.
 */
package customwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.unity3d.player.UnityPlayer;

public class FBLogin extends Activity{

	private String			   m_Target = "";
    private String 			   m_Method = "";
  
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
    protected void onCreate(Bundle saveInstanceState) 
    {
    	System.out.println("======FBLogin onCreate");
    	
        super.onCreate(saveInstanceState);
        // target and method name the Unity GameObject and its method that receive the token; both
        // are read before any path can reach sendAccessToken.
        m_Target      = getIntent().getStringExtra("target");
    	m_Method      = getIntent().getStringExtra("method");
  		
   	    Session session = Session.getActiveSession();
        if (saveInstanceState != null) 
        {
            // After a recreate the saved session replaces the active one, so a login in progress
            // carries on rather than starting over.
            session = Session.restoreSession(this, null, statusCallback, saveInstanceState);
        }

        if (session == null) 
        {
            session = new Session(this);
        }
        Session.setActiveSession(session);
        
		if (!session.isOpened() && !session.isClosed()) 
		{
			System.out.println("======FBLogin !session.isOpened() && !session.isClosed() YES!!");
			// The outcome of opening, whether it succeeds at once or needs the login screen,
			// reaches statusCallback.
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));	
		}
		else if(session.isClosed())
		{
			System.out.println("======FBLogin session.isClosed()");
			// A closed session cannot be reopened, so openActiveSession builds a new one and is
			// allowed to show the login UI.
			Session.openActiveSession(this, true, statusCallback);
		} 
		else
		{
			System.out.println("======FBLogin session.isOpened()");
			sendAccessToken(session);
		}
	}
    
	private void sendAccessToken(Session session) 
	{
		UnityPlayer.UnitySendMessage(m_Target, m_Method, session.getAccessToken());
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		System.out.println("======FBLogin onKeyDown");
     	// Back sends an empty string so the game stops waiting; the default handling in super then
     	// closes the activity.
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
        	System.out.println("======FBLogin SessionStatusCallback " + state);
            // isFinishing keeps the token from being sent twice once sendAccessToken has already
            // finished the activity.
            if (session.isOpened() && !isFinishing()) 
            {
                sendAccessToken(session);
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
        // onCreate always sets an active session, so it exists by the time onStart and the later
        // lifecycle calls read it.
        Session.getActiveSession().addCallback(statusCallback);
	    super.onStart();
	}
	
	@Override
	public void onStop() 
	{
        Session.getActiveSession().removeCallback(statusCallback);
	    super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
        // The login screen's result must reach the session, which then fires statusCallback with
        // the new state.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
 	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
        Session.saveSession(Session.getActiveSession(), outState);
	}
}
