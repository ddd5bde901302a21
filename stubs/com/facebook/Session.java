// Stand-in for the Facebook SDK's Session: no Facebook server is reached; a sign-in makes up its own token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();

	/**
	 * Ignores the context and loads no cached token, unlike the SDK.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Returns the active session when it is open; else, when allowed, signs the person in. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession != null && activeSession.state.isOpened()) {
			return activeSession;
		}
		if (!allowLoginUI) {
			return null;
		}
		// Opens at once and calls back before returning, whereas the SDK shows a login screen and
		// calls back later.
		Session session = new Session(activity);
		session.state = SessionState.OPENED;
		session.accessToken = UUID.randomUUID().toString();
		setActiveSession(session);
		callback.call(session, session.state, null);
		return session;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		permissions.clear();
	}

	/** The stand-in's permission screen: the person accepts, and the session gains the permissions. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		Log.i("Session", "Permission request " + request.requestCode + " " + request.loginBehavior + ":" + request.permissions);
		// Granted at once, with no screen.
		permissions.addAll(request.permissions);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private int requestCode;
		private SessionLoginBehavior loginBehavior;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}
	}
}
