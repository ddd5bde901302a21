// Stand-in for the Facebook SDK's Graph Request: no Graph server is reached; "me/permissions" is
// answered from the session's granted permissions, any other path with no graph object.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Callback callback;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	/** Answers on the main thread. */
	public void executeAsync() {
		// There is no background task, unlike the SDK: the callback is posted to the main looper
		// and runs only when that looper next processes messages.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(new Response(graphObject()));
			}
		});
	}

	private GraphObject graphObject() {
		if (!"me/permissions".equals(graphPath)) {
			return null;
		}
		try {
			JSONObject granted = new JSONObject();
			for (String permission : session.getPermissions()) {
				granted.put(permission, 1);
			}
			return new GraphObject(new JSONObject().put("data", new JSONArray().put(granted)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
