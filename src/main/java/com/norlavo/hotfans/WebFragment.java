/*
 * Hosts a web page in a support Fragment and links it to the Facebook SDK, a banner ad and an
 * Appnext bubble. onCreateView sets up the WebView with JavaScript on, a tagged user agent and a
 * JavaScriptInterface exposed as "Android". Outside a reauthorization return, onResume loads the
 * page with the active session's access token. Page script calls the interface, which moves to the
 * UI thread to open Facebook request dialogs, ask for publish permission or show the bubble.
 * Results go back to the page by loading "javascript:" URLs that call page functions. The
 * pendingPublishReauthorization flag ties a permission request in fragmentRequestPublish to the
 * next onResume, which checks the granted permissions through the Graph API before calling
 * publishResults.
 */
package com.norlavo.hotfans;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebFragment extends Fragment {
	private static final String TAG = "HotFans.WebFragment"; 
    /**
     * The permissions that isSubsetOf and graphGetPermissions both check; publishResults runs only
     * when every one of them is granted.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Request code attached to the new-permissions request so its activity result can be told
     * apart.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Set just before publish permissions are requested. The next onResume clears it and checks
     * the granted permissions instead of reloading the page.
     */
    private boolean pendingPublishReauthorization = false;    
    /**
     * Holds the first id from the launch intent's request_ids query parameter, set in
     * onActivityCreated.
     */
    private String requestId;
	WebView webView = null;
	private AdView adView;

	
	Appnext appnext;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		// Relaxes the policy for the whole main thread, so network or disk work done on it is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		// Built with the hosting activity; fragmentShowInterstitial shows its bubble.
		appnext = new Appnext(getActivity());
		appnext.setAppID("YOUR_APPNEXT_APP_ID");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.web, container, false);
		
	    // Look up the AdView as a resource and load a request.
	    adView = v.findViewById(R.id.adView);
        webView = v.findViewById(R.id.WebView1);
	    
	    // A default request with no targeting extras.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		Log.v(TAG,"WF onCreateView");
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Lets page script open windows without a user gesture.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Tag the user agent so the web page can recognise the Android app
		String curUserAgent = webSettings.getUserAgentString();
		webSettings.setUserAgentString(curUserAgent+"hotfans_android");
		
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(getActivity());
		// Page script reaches these methods as window.Android.name(...); on API 17 and above only
		// methods marked @JavascriptInterface are callable.
		webView.addJavascriptInterface(myJavaScriptInterface, "Android");
		
		// Having a WebViewClient set keeps link navigation inside this WebView instead of handing
		// it to a browser.
		webView.setWebViewClient(new CustomWebViewClient());
		
		
		return v;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
		Log.v(TAG,"WF onResume");
		// Returning from a publish permission request: verify the grant instead of reloading, so
		// the page is not reset.
		if (pendingPublishReauthorization ){
            pendingPublishReauthorization = false;
            graphGetPermissions();
		}else{
		    // Each other resume reloads the page with the current token appended to the query
		    // string.
		    String access_token = Session.getActiveSession().getAccessToken();

		    webView.loadUrl("https://www.app.example/m/fo/?os=android&access_token="+access_token);
		}
		
    }
    
    
    @Override
    public void onPause() {
        // Ads are paused before super.onPause, and destroyed before super.onDestroyView below.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Reads the intent that launched the activity, not one built by this fragment.
        Intent intent = getActivity().getIntent();

        Uri intentUri = intent.getData();
        if (intentUri != null) {
            String requestIdParam = intentUri.getQueryParameter("request_ids");
            if (requestIdParam != null) {
                // Ids are comma-separated; for "123,456" requestId becomes "123" and the rest are
                // dropped.
                String[] requestIds = requestIdParam.split(",");
                requestId = requestIds[0];
                Log.v(TAG,"Request id: " + requestId);

            }
        }
    }
	 
	/**
	 * Returns the values of every key that starts with keyPrefix, so "to[0]" and "to[1]" both match
	 * "to". The order follows the bundle's key set, not the index inside the key. Keys whose value
	 * is not a String add null.
	 */
	public static ArrayList<String> getPropertyStringArray( Context context, Bundle bundle, String keyPrefix)
    {
        ArrayList<String> arrList = new ArrayList<String>();
        int i = 0;

        // Copies the key set into a list so it can be walked by index.
        ArrayList<String> keyList = new ArrayList<String>(bundle.keySet());

        // Now collect the keys that start with keyPrefix
        ArrayList<String> matchingKeys = new ArrayList<String>();
        for (i=0; i<keyList.size(); i++) {
            String key = keyList.get(i);
            if (key.startsWith(keyPrefix))
                matchingKeys.add(key);
        }   
        // collect the values of the filtered keys
        for (i=0; i<matchingKeys.size(); i++) {
            arrList.add(bundle.getString(matchingKeys.get(i)));
        }
        return arrList;
    }
	/**
	 * Logs page starts and load errors. Any SSL error cancels that load, so a page with a bad
	 * certificate is not shown.
	 */
	public class CustomWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url,Bitmap favicon){
				Log.v(TAG,"onPageStarted url:"+url);
			    super.onPageStarted(view, url, favicon);
		}
		

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			Log.v(TAG,"onReceivedError "+errorCode + ":" + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
			Log.v("onReceivedSslError", "onReceivedSslError");
			handler.cancel();
		}
	}
	
	/**
	 * Opens a Facebook requests dialog already addressed to the given recipient. An error, a
	 * cancel or a close without sending calls the page's androidGoProcess(); a sent request calls
	 * requestCallbackAndroid with the request id and recipients.
	 */
	public void fragmentShowInvites(String to) 
	{
		Bundle params = new Bundle();
		params.putString("title", "Invite Friends");
		params.putString("message", "Discover your true friends!");
		params.putString("to", to);
		// Sent with the request as its data field.
		params.putString("data", "fo_android_app");
	
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
		        Session.getActiveSession(),
		        params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		
		            @Override
		            public void onComplete(Bundle values,	FacebookException error) {
		                if (error != null) {
		                    if (error instanceof FacebookOperationCanceledException) {
		                    	Log.v(TAG,"Request cancelled 1");
		                    } else {
		                    	Log.v(TAG,"Network Error");
		                    }

		                	webView.loadUrl("javascript:androidGoProcess()");
		                	
		                } else {
		                    // Holds the id of the created request; null means the dialog closed
		                    // without sending anything.
		                    final String requestId = values.getString("request");
		                	
		                    if (requestId != null) {
	                    		ArrayList<String> to = getPropertyStringArray(getActivity().getApplicationContext(),values,"to");
	                    		
	                    		// ArrayList.toString supplies the array literal: for request "42"
	                    		// and to values 111 and 222 the call becomes
	                    		// requestCallbackAndroid('42',[111, 222]), with the elements
	                    		// unquoted.
	                    		webView.loadUrl("javascript:requestCallbackAndroid('"+requestId+"',"+to+")");
		                        Log.v(TAG,"Request sent:"+requestId);

		                    } else {
		                    	Log.v(TAG,"Request cancelled 2");
		                    	webView.loadUrl("javascript:androidGoProcess()");
		                    }
		                }   
		            }
		
		        })
		        .build();
		
		requestsDialog.show();
	}

	/**
	 * Same dialog with no preset recipient, so the user picks friends. Unlike fragmentShowInvites,
	 * an error or cancel sends nothing back to the page; a sent request calls
	 * requestMultiCallbackAndroid.
	 */
	public void fragmentSendRequestViaMultiFriendSelector() {
		Bundle params = new Bundle();
		params.putString("title", "Invite Friends");
		params.putString("message", "Discover your true friends!");
		
        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,	FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                            	Log.v(TAG,"Request cancelled 1");
                            } else {
                            	Log.v(TAG,"Network error");
                            }
                        } else {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
        
	                    		ArrayList<String> to = getPropertyStringArray(getActivity().getApplicationContext(),values,"to");
	                    		webView.loadUrl("javascript:requestMultiCallbackAndroid('"+requestId+"',"+to+")");
	                            Log.v(TAG,"Request sent:"+requestId);
                            } else {
                            	Log.v(TAG,"Request cancelled 2");
                            }
                        }   
                    }
                    
                })
                .build();
        requestsDialog.show();
	}


	/**
	 * Page script calls these methods on a WebView background thread, not the UI thread. The
	 * methods that open dialogs or sessions therefore post a Runnable through runOnUiThread.
	 */
	public class JavaScriptInterface {
	    Context mContext;
	
	    JavaScriptInterface(Context c) {
	        mContext = c; 
	    }
	    
	    @JavascriptInterface
	    public void showToast(String webMessage) {
	    	Toast.makeText(mContext, webMessage, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void showSplash() {
	        Session currentSession = Session.getActiveSession();
	        // Closes the session and clears its stored token, so the next login starts fresh; then
	        // asks MainActivity to show fragment 0.
	        currentSession.closeAndClearTokenInformation();
	        
			((MainActivity)getActivity()).showFragment(0, true);
	    }

		
	    @JavascriptInterface
	    public void getOpenFacebookIntent(String fb_user_id) {
	        Log.v(TAG,"uid:"+fb_user_id);
		    try {
	            // getPackageInfo throws when the package is not installed. That sends control to
	            // the catch branch, which opens the profile in a browser instead.
	            mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
	            Log.v(TAG,"fbexist:");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + fb_user_id));
	            startActivity(intent);
		    }catch(Exception e) {
		    	Log.v(TAG,"getOpenFacebookIntent error");
		        Intent intent = new Intent(Intent.ACTION_VIEW,
		                                   Uri.parse("https://www.facebook.com/profile.php?id=" + fb_user_id));
		        startActivity(intent);
		    }
	    }
	    
	    @JavascriptInterface
	    public void openPlayStore(String appPackageName) {
	    	Log.v(TAG,"appPackageName:"+appPackageName);
		    try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		    } catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		    }
	    }
	    
	    @JavascriptInterface
	    public void fblogin() {
	    	Log.i(TAG, "fblogin");
		    // The publish request starts session and permission flows, so it runs on the UI thread
		    // rather than the bridge thread.
		    class OneShotTask implements Runnable {
		        public void run() {
		        	fragmentRequestPublish();
		        }
		    }

		    getActivity().runOnUiThread(new OneShotTask());
	    }
	    
	    @JavascriptInterface
	    public void showInterstitial() {
	    	// The tag says fblogin although this path shows the bubble.
	    	Log.i(TAG, "fblogin");
		    class OneShotTask implements Runnable {
		        public void run() {
		        	fragmentShowInterstitial();
		        }
		    }

		    getActivity().runOnUiThread(new OneShotTask());
	    }
	    
	    @JavascriptInterface
	    public void showInvites(String to) {
		    class OneShotTask implements Runnable {
		        /**
		         * Carries the recipient string across to the UI thread.
		         */
		        String to;
		        public OneShotTask(String to) {
		            this.to = to;
		        }

		        public void run() {
		        	fragmentShowInvites(to);
		        }
		    }

		    getActivity().runOnUiThread(new OneShotTask(to));
	    }
	
	    @JavascriptInterface
	    public void showMultiFriendSelector() {
		    class OneShotTask implements Runnable {
		        public void run() {
		        	fragmentSendRequestViaMultiFriendSelector();
		        }
		    }

		    getActivity().runOnUiThread(new OneShotTask());
	    }
	}

    /**
     * Only logs the new state; the open and closed branches take no action.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i(TAG,"State:"+state.toString());

        if (state.isOpened()) {
        } else if (state.isClosed()) {
        }
    }

    public void fragmentShowInterstitial(){
    	
    	appnext.showBubble();
    }
    
    /**
     * Opens or restores the active session, letting a login UI appear if needed. If publish
     * permissions are missing it sets the pending flag and requests them, so the outcome is
     * handled in onResume. Otherwise it calls publishResults at once.
     */
    public void fragmentRequestPublish() {
    	Log.i(TAG,"fragmentRequestPublish");
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };

        Session session = Session.openActiveSession(getActivity(), true, statusCallback);
    	if (session!=null){
        	Log.i(TAG,"session not null");
		    List<String> permissions = session.getPermissions();
            Log.i(TAG,"Permissions:"+permissions.toString());
		    if (!isSubsetOf(PERMISSIONS, permissions)) {
            	Log.i(TAG,"!isSubsetOf");
                pendingPublishReauthorization = true;
                // SSO_WITH_FALLBACK tries login through the installed Facebook app first and falls
                // back to a web dialog.
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS)
                        .setRequestCode(REAUTH_ACTIVITY_CODE)
                        .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }else{
            	publishResults();
            }
		}
    }

    private void publishResults(){
		// Tells the page that publishing is allowed by calling its publishResults(1).
		webView.loadUrl("javascript:publishResults(1);");
    }
    /**
     * True when every element of subset is in superset; an empty subset gives true. For example,
     * ["publish_actions"] against ["email"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
        
	public void graphGetPermissions( ){

		Log.i(TAG,"graphGetPermissions");
		Session session = Session.getActiveSession();
	    Request request = Request.newGraphPathRequest(session, "me/permissions", new Request.Callback() {
	    	@Override
	        public void onCompleted(Response response) {
	    		try{
	    		if (response != null) {
		            GraphObject go  = response.getGraphObject();
	    			if (go != null) {
	    				// The first element of data is read as a map from permission name to 1
	    				// when granted. For {"publish_actions":1} nothing is added and
	    				// publishResults runs. A missing key or a value of 0 adds the permission,
	    				// which is then only logged.
	    				JSONArray data = (JSONArray) go.getProperty("data");
	    				JSONObject root = (JSONObject) data.get(0);
	        			List<String> permissionsToGet = new ArrayList<String>();
	        	        
	        			for (String permission : PERMISSIONS) {
	        				if (!root.has(permission) || root.getInt(permission) != 1) {
	        					permissionsToGet.add(permission);
	        				}
	        			}
	            		
	        			if (!permissionsToGet.isEmpty()) {
	        				Log.i(TAG,"permissions:"+root.toString());
	            		}else{
	            			Log.i(TAG,"permissions publish:"+root.toString());
	                		publishResults();
	                		
	            		}
	        		}
	        	}
	    		}catch (Exception e){
		        }
	        }
	    });
	    // Runs the request asynchronously, so onResume returns before the permission check
	    // finishes.
	    request.executeAsync(); 
	}	

}
