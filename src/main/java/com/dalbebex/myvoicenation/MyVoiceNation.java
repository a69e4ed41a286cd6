/*
 * Signs a user in to a remote API and then runs a queued action. login shows a dialog for email
 * and password, or for a Facebook login when an app id was set. Each path builds a JSON request,
 * and authenticate encrypts it with a key derived from the API secret before postData sends it,
 * all on a worker thread. The reply goes back to the UI thread, which either shows an error or
 * closes the dialog and runs the action. A token from an OK reply is kept in memory and in the
 * activity's private preferences, so later instances skip the dialog.
 */
package com.dalbebex.myvoicenation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.R;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.util.Base64;
import com.dalbebex.util.Crypt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVoiceNation {
	
	public static final String LOGTAG 			= "MyVoiceNation";
	public static final String API_BASE_URL = "http://api.example/apicall/";
	
	private static final String MVN_SAVED_AUTH_TOKEN_KEY = "mvn_auth_token";
	
	/**
	 * Null means signed out; isAuthenticated and login test only this field and never ask the
	 * server.
	 */
	private String _auth_token = null;
	/**
	 * Used only to derive the encryption key in authenticate.
	 */
	private String _secret;
	private String _appId;
	private String _version;
	/**
	 * Stays null until setupFacebook is called; while it is null, login hides the Facebook button.
	 */
	private String _fb_app_id;
	
	private Facebook facebook;
	
	/**
	 * Permissions requested in the Facebook authorize call.
	 */
	private String[] fb_permissions = {"email", "publish_checkins"};
	
	/**
	 * Supplies the preferences, dialogs, toasts and the UI thread that replies are posted back to.
	 */
	private Activity _contextActivity;
			
	public MyVoiceNation(Activity activity, String apiSecret, String apiAppId, String apiVersion) {
		// Init local variables from arguments
		this._secret = apiSecret;
		this._appId = apiAppId;
		this._version = apiVersion;
		this._contextActivity = activity;
		
		// If _contextActivity has saved mvn_auth_token settings then set auth_token
		SharedPreferences prefs = _contextActivity.getPreferences(Context.MODE_PRIVATE);
	    // Activity.getPreferences is scoped to this activity's class, so a token saved while
	    // running under another activity is not found here.
	    String savedAuthToken = prefs.getString(MVN_SAVED_AUTH_TOKEN_KEY, null);
	    if (savedAuthToken != null) {
	    	this._auth_token = savedAuthToken;
	    	CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Using saved auth token");
	    }
	}
	
	public void setupFacebook(String facebook_app_id)
	{
		this._fb_app_id = facebook_app_id;
	}
	
	/**
	 * Reflects only whether a token is held, whether it came from this session or was loaded from
	 * preferences.
	 */
	public boolean isAuthenticated() {
		boolean authenticated = true;
		if(this._auth_token == null) {
			authenticated = false;
		}
		return authenticated;
	}
	
	public void login() {
		this.login(null);
	}
	
	/**
	 * With a token already held, the dialog is skipped and mvnAction runs at once; otherwise it
	 * runs only after a successful reply. A null mvnAction just signs in.
	 */
	public void login(final MvnAction mvnAction) {
		if(this._auth_token == null) {
			final Dialog dialog = new Dialog(_contextActivity);
			dialog.setContentView(R.layout.mvn_login_layout);
			dialog.setTitle("My Voice Nation");
			dialog.setOwnerActivity(_contextActivity);
			dialog.setCancelable(true);
			
			Button cancel = (Button) dialog.findViewById(R.id.mvn_cancel_button);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();				
				}
			});
			
			Button login = (Button) dialog.findViewById(R.id.mvn_login_button);
			login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText userEmail = (EditText) dialog.findViewById(R.id.mvn_user_email);
					// The fields are read here on the UI thread, because the worker thread below
					// must not touch views.
					final String userEmailString = userEmail.getText().toString();
					
					EditText userPassword = (EditText) dialog.findViewById(R.id.mvn_user_password);
					final String userPasswordString = userPassword.getText().toString();
					
					// The request blocks, so it runs off the UI thread; the answer is handled back on it.
					new Thread(new Runnable() {
						public void run() {
							final JSONObject mvnAuthResponse = authenticateUserAndPassword(userEmailString, userPasswordString);
							
							// The handler shows toasts and dismisses the dialog, which must happen
							// on the UI thread.
							_contextActivity.runOnUiThread(new Runnable() {
								public void run() {
									handleMvnAuthtenticationResponse(dialog, mvnAuthResponse, mvnAction);
								}
							});
						}
					}, "MyVoiceNationLogin").start();
				}
			});
			
			Button facebookButton = (Button) dialog.findViewById(R.id.mvn_facebook_button);
			if(_fb_app_id != null) {
				facebookButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Facebook login");
						// A new Facebook object is made on each click; the result of authorize
						// arrives through the listener below.
						facebook = new Facebook(_fb_app_id);
						facebook.authorize(_contextActivity, fb_permissions, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								final String token = facebook.getAccessToken();
								// A null token ends the flow without any message and leaves the
								// dialog open.
								if(token != null) {
									// post the login token to mvn api, off the UI thread as the login button does
									new Thread(new Runnable() {
										public void run() {
											final JSONObject mvnAuthResponse = authenticateFacebook(token);
											
											_contextActivity.runOnUiThread(new Runnable() {
												public void run() {
													handleMvnAuthtenticationResponse(dialog, mvnAuthResponse, mvnAction);
												}
											});
										}
									}, "MyVoiceNationFacebookLogin").start();
								}
							}
							@Override
							public void onFacebookError(FacebookError e) {
								// Facebook errors and cancels are only logged, and the dialog
								// stays open for another try; a null message becomes an empty
								// string inside VvmLogger.
								CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, e.getMessage());
							}
							@Override
							public void onError(DialogError e) {
								CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, e.getMessage());
							}
							@Override
							public void onCancel() {
								CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Facebook login was cancelled");
							}
						});
					}
				});
			}
			else
			{
				facebookButton.setVisibility(View.GONE);
			}
			
			// The width is applied after show() so that the shown dialog window fills the screen
			// width.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        
			dialog.show();
			dialog.getWindow().setAttributes(lp);
		}
		else
		{
			CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Login screen skipped, using saved auth token");
			if(mvnAction != null) {
				mvnAction.mvnDo();
			}
		}
	}
	
	/**
	 * Clears both the in-memory token and the saved one; commit writes synchronously, so a
	 * constructor that runs next finds no token.
	 */
	public void logout() {
		// Remove the auth token, set to null and clear saved settings
		this._auth_token = null;
		SharedPreferences mPrefs = _contextActivity.getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.remove(MVN_SAVED_AUTH_TOKEN_KEY); 
    editor.commit();
		CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "User has been logged out of MyVoiceNation");
	}
	
	public void checkin() {
		// doCheckin is deferred through MvnAction so that it runs only once a token exists.
		this.login(new MvnAction() {
			@Override
			public void mvnDo() {
				doCheckin();
			};
		});
	}
	
	private void doCheckin()
	{
		// Shows a short toast and logs; no request is sent.
		Toast toast = Toast.makeText(_contextActivity, "MVN Checkin", Toast.LENGTH_SHORT);
		toast.show();
		CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Doing checkin");
	}
	
	public void like() {
		this.login(new MvnAction() {
			@Override
			public void mvnDo() {
				doLike();
			}
		});
	}
	
	private void doLike()
	{
		Toast toast = Toast.makeText(_contextActivity, "MVN Like", Toast.LENGTH_SHORT);
		toast.show();
		CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Doing like");
	}
	
	/**
	 * Performs the authentication to MVN using the user's email address and password.
	 * @param userEmailString The email address of the user
	 * @param userPasswordString The password of the user
	 * @return JSONObject
	 */
	private JSONObject authenticateUserAndPassword(String userEmailString, String userPasswordString)
	{
		// Build authentication data message
		String data = null;
		// Whole seconds since the epoch: 5,999 ms gives 5.
		long unix_timestamp = System.currentTimeMillis() / 1000L;
		JSONObject json = new JSONObject();
		try {
			json.put("format", "json");
			// Both values are URL-encoded so that characters such as & or = inside them cannot
			// split the query; a password a&b becomes a%26b.
			json.put("request", "login?user=" + URLEncoder.encode(userEmailString, "UTF-8")
					+ "&password=" + URLEncoder.encode(userPasswordString, "UTF-8"));
			json.put("timestamp", Long.toString(unix_timestamp));
			data = json.toString();
		}
		catch(Exception ex)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.getMessage());
		}
		
		// If building the JSON failed, data is still null here and is passed on as it is.
		return this.authenticate(data);
	}
	
	/**
	 * Performs the authentication to MVN using the user's facebook authentication token.
	 * @param facebookAuthToken The user's facebook authentication token.
	 * @return JSONObject
	 */
	private JSONObject authenticateFacebook(String facebookAuthToken)
	{
		// Build authentication data message
		String data = null;
		long unix_timestamp = System.currentTimeMillis() / 1000L;
		JSONObject json = new JSONObject();
		try {
			json.put("format", "json");
			json.put("request", "fblogin?auth_token=" + facebookAuthToken);
			json.put("timestamp", Long.toString(unix_timestamp));
			data = json.toString();
		}
		catch(JSONException ex)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.getMessage());
		}
		
		return this.authenticate(data);
	}
	
    /** 
     * Encrypts and posts the API request to authenticate users.
     * @param authData The authentication request.
     * @return JSONObject, or null if the request failed
     */
    private JSONObject authenticate(String authData) {
    	// Stays null on any failure, which handleMvnAuthtenticationResponse treats as an error
    	// reply.
    	JSONObject json = null;
    	// The key is the first 24 characters of Crypt.sha1 of the secret; the request is Triple
    	// DES CBC encrypted with it, then Base64-encoded for the form post.
    	try
    	{
	    	// Create key required for encrypting message
	    	String key = Crypt.sha1(this._secret).substring(0, 24);
	    	
	    	// encrypt the msg
			byte encrypted[] = Crypt.encryptTripleDesCBC(authData, key);
	
			// base64 encode the message
			String messageBase64 = Base64.encodeBytes(encrypted);
			
			// Post to API
			json = this.postData(messageBase64);
			
			// set _auth_Token
			if(json.has("status")){
				// If postData returned null, json.has throws and the catch below turns that into a
				// null result; only status OK stores a token, and any other status is returned
				// unchanged.
				if(json.getString("status").equals("OK")) {
					this._auth_token = json.getString("token");
					// Save token to mvn settings
		    	SharedPreferences mPrefs = _contextActivity.getPreferences(Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = mPrefs.edit();
		    	// Saved under the same key the constructor reads, so later instances start signed
		    	// in.
		    	editor.putString(MVN_SAVED_AUTH_TOKEN_KEY, this._auth_token); 
		    	editor.commit();
				}
			}
    	}
    	catch(Exception ex)
    	{

				CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.getMessage());
				// Reset so that a reply which parsed but failed afterwards, such as OK with no
				// token field, is reported as a failure.
				json = null;
    	}
			// return response from server
    		return json;
    }
	
    /**
     * Posts the form fields app_id, version and message to the API and parses the body as a single
     * JSON object; any failure is logged and yields null.
     */
    private JSONObject postData(String msg) {
		JSONObject json = null;
	    // Create a new HttpClient and Post Header
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(API_BASE_URL);
	
	    //Add your data
	    try {
	        // The list grows past its initial capacity of 2 to hold the three fields.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("app_id", _appId));
	        nameValuePairs.add(new BasicNameValuePair("version", _version));
	        nameValuePairs.add(new BasicNameValuePair("message", msg));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	           
	        //Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        // now handle response
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	                // Lines are joined again with newlines, which the JSON parser treats as
	                // whitespace.
	                sb.append(line + "\n");
	        }
	        is.close();
	           
	        // The response may carry the auth token, so its body is not logged
	        CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Response received from API");
	        // A body that is not a JSON object throws here, so the method returns null.
	        json = new JSONObject(sb.toString());
	
	    } catch (Exception ex) {
	    	CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.toString());
	    } finally {
	    	// Closes the connection, and with it a response stream left open by an error
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
	    return json;
	}
    
    /**
     * Runs on the UI thread. A null reply or status ERROR shows the server's error text or a
     * generic message and keeps the dialog open; any other status closes it and runs mvnAction.
     */
    private void handleMvnAuthtenticationResponse(Dialog dialog,
			JSONObject mvnAuthResponse, MvnAction mvnAction) {
		// check for errors in response
    	try {
    		// The null test comes first so the short-circuit never calls getString on null; a
    		// reply with no status field throws JSONException, which is caught below.
    		if(mvnAuthResponse == null || mvnAuthResponse.getString("status").equals("ERROR")) {
    			// A reply with status ERROR but no error field also ends up in the catch with the
    			// generic message.
    			String errorMessage = mvnAuthResponse != null ? mvnAuthResponse.getString("error")
    					: "An error has ocurred with MyVoiceNation. Please try again.";
    			Toast toast = Toast.makeText(_contextActivity, errorMessage, Toast.LENGTH_SHORT);
    			toast.show();
    		} else {
    			dialog.dismiss();
    			if(mvnAction != null) {
    				mvnAction.mvnDo();
    			}
    		}
    	} catch(JSONException ex) {
    		CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, ex.getMessage());
    		Toast toast = Toast.makeText(_contextActivity, "An error has ocurred with MyVoiceNation. Please try again.", Toast.LENGTH_SHORT);
			toast.show();
    	}
	}
    
    /**
     * Inner class whose anonymous subclasses carry the work to run after sign-in.
     */
    private abstract class MvnAction {
  		public abstract void mvnDo();
  	}
}
