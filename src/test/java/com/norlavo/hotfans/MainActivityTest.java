/*
 * Drives MainActivity under Robolectric against the stubbed Facebook, AdMob and Appnext classes,
 * checking the web fragment from outside: the URL it loads, the JavaScript it sends back, and the
 * toasts, dialogs and activities its Android bridge opens. Each test calls start, calls the bridge
 * as the page would, and reads the last loaded URL after idling the main looper.
 */
package com.norlavo.hotfans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The URL ends with the session's token, so when there is no token a test expects PAGE +
	 * "null".
	 */
	private static final String PAGE = "https://www.app.example/m/fo/?os=android&access_token=";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebFragment.JavaScriptInterface bridge;

	@Before
	public void clearSession() {
		// The active session is a static field that can outlive one test, so clearing it makes
		// onCreate create a fresh session.
		Session.setActiveSession(null);
	}

	/**
	 * Every test calls this first; data is the launch intent's URI, null in most tests, and bridge
	 * is the object the page reaches as Android.
	 */
	private void start(Uri data) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(data);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		bridge = (WebFragment.JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	private WebView webView() {
		return activity.findViewById(R.id.WebView1);
	}

	private String page() {
		// Callbacks posted to the main looper, such as the answer from Request.executeAsync, run
		// only here, so any loads they trigger are seen.
		idle();
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches the message text only, never the tag.
	 */
	private static boolean logged(String prefix) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the intent it returns, so repeated calls see later starts in order.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheWebPageOverTheBanner() {
		start(null);
		WebView webView = webView();
		AdView adView = activity.findViewById(R.id.adView);
		assertTrue(adView.getBackground() instanceof ColorDrawable);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString().endsWith("hotfans_android"));
		assertTrue(shadowOf(webView).getWebViewClient() instanceof WebFragment.CustomWebViewClient);
		assertNotNull(bridge);
		assertEquals(PAGE + "null", page());
		assertFalse(logged("Request id:"));
	}

	@Test
	public void requestLinkLogsTheFirstRequestId() {
		start(Uri.parse("https://www.app.example/?request_ids=12,34"));
		assertTrue(logged("Request id: 12"));
		assertFalse(logged("Request id: 34"));
	}

	@Test
	public void linkWithoutRequestIdsLogsNothing() {
		start(Uri.parse("https://www.app.example/?ref=notif"));
		assertFalse(logged("Request id:"));
	}

	@Test
	public void showToast() {
		start(null);
		bridge.showToast("Hi");
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showSplashSignsOutAndBackReloadsThePage() {
		start(null);
		bridge.fblogin();
		// Pausing and then resuming makes the fragment's onResume run with the session now open.
		controller.pause().resume();
		Session session = Session.getActiveSession();
		AdView adView = activity.findViewById(R.id.adView);
		// showSplash is expected to clear the token, remove the background that loadAd set on the
		// banner, and put the splash in the content area; Back must then reload the page with no
		// token.
		bridge.showSplash();
		idle();
		assertNull(session.getAccessToken());
		assertNull(adView.getBackground());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SplashFragment);
		activity.onBackPressed();
		assertEquals(PAGE + "null", page());
	}

	@Test
	public void openFacebookProfileInTheAppOrOnTheWeb() {
		start(null);
		bridge.getOpenFacebookIntent("42");
		assertEquals(Uri.parse("https://www.facebook.com/profile.php?id=42"), nextStarted().getData());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		bridge.getOpenFacebookIntent("42");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("fb://profile/42"), intent.getData());
	}

	@Test
	public void openPlayStoreFallsBackToTheBrowser() {
		start(null);
		bridge.openPlayStore("com.x");
		assertEquals(Uri.parse("market://details?id=com.x"), nextStarted().getData());
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.x");
		// Only the web URL resolves; once checkActivities is on, an intent that does not resolve
		// throws instead of being recorded, so the market link is expected to fall back to the
		// browser URL.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		shadowOf(activity.getApplication()).checkActivities(true);
		bridge.openPlayStore("com.x");
		assertEquals(web, nextStarted().getData());
	}

	@Test
	public void fbloginSignsInAndPublishesOncePermitted() {
		start(null);
		// fblogin signs in at once and asks for publish_actions with request code 100. The first
		// resume is then expected to report publishResults(1) and the next to load PAGE with the
		// new token; a later fblogin on the open session reports again.
		bridge.fblogin();
		String token = Session.getActiveSession().getAccessToken();
		assertTrue(logged("State:OPENED"));
		assertTrue(logged("Permission request 100 SSO_WITH_FALLBACK:[publish_actions]"));
		controller.pause().resume();
		assertEquals("javascript:publishResults(1);", page());
		controller.pause().resume();
		assertEquals(PAGE + token, page());
		bridge.fblogin();
		assertEquals("javascript:publishResults(1);", page());
	}

	@Test
	public void permissionReturnWithoutPublishActionsSendsNothing() {
		start(null);
		bridge.fblogin();
		// Closing the session drops publish_actions, so after the resume the blank page must still
		// be loaded.
		Session.getActiveSession().closeAndClearTokenInformation();
		webView().loadUrl("about:blank");
		controller.pause().resume();
		assertEquals("about:blank", page());
	}

	@Test
	public void showInterstitialShowsTheBubble() {
		start(null);
		bridge.showInterstitial();
		// The Appnext bubble is a plain Dialog, so it is the latest one.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Fails unless the latest dialog is showing; the cast fails if that dialog is not a WebDialog.
	 */
	private WebDialog requestsDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (WebDialog) dialog;
	}

	/**
	 * WebDialog puts its message, and any preselected To line, in a TextView with this id.
	 */
	private static CharSequence message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void showInvitesSendsTheRequestOrGoesOn() {
		start(null);
		bridge.showInvites("11,22");
		WebDialog dialog = requestsDialog();
		assertEquals("Invite Friends", shadowOf(dialog).getTitle());
		assertEquals("Discover your true friends!\nTo: 11,22", message(dialog));
		dialog.send("11", "22");
		// The request id is a string of digits from nanoTime, and to[0] and to[1] reach the page
		// as [11, 22]; a cancelled invite is expected to load androidGoProcess instead.
		assertTrue(page().matches("javascript:requestCallbackAndroid\\('\\d+',\\[11, 22\\]\\)"));
		bridge.showInvites("11,22");
		requestsDialog().cancel();
		assertEquals("javascript:androidGoProcess()", page());
	}

	@Test
	public void showMultiFriendSelectorSendsTheRequestOrNothing() {
		start(null);
		bridge.showMultiFriendSelector();
		assertEquals("Discover your true friends!", message(requestsDialog()));
		requestsDialog().send("11", "22");
		String sent = page();
		assertTrue(sent.matches("javascript:requestMultiCallbackAndroid\\('\\d+',\\[11, 22\\]\\)"));
		bridge.showMultiFriendSelector();
		requestsDialog().cancel();
		assertEquals(sent, page());
	}

	@Test
	public void requestSentToNobody() {
		start(null);
		bridge.showMultiFriendSelector();
		requestsDialog().send();
		// With no ids the bundle is empty and has no request key, so the selector leaves the page
		// unchanged while invites go on to androidGoProcess.
		assertEquals(PAGE + "null", page());
		bridge.showInvites("11,22");
		requestsDialog().send();
		assertEquals("javascript:androidGoProcess()", page());
	}

	@Test
	public void certificateErrorCancelsTheLoad() {
		start(null);
		// An array is used because the anonymous handler may only capture final locals.
		final boolean[] cancelled = { false };
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		// The SslError argument is null, so the client must cancel without reading it.
		shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), handler, null);
		assertTrue(cancelled[0]);
	}
}
