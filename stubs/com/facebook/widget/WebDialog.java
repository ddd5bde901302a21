// Stand-in for the Facebook SDK's requests WebDialog: no Facebook server is reached. It shows the
// title, message and preselected "to"; send(..) is the person's choice of friends, cancel() a cancel.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final OnCompleteListener listener;

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		setTitle(parameters.getString("title"));
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		String to = parameters.getString("to");
		text.setText(parameters.getString("message") + (to == null ? "" : "\nTo: " + to));
		setContentView(text);
	}

	/** Sends a request to the friends given; with none, completes with empty values. */
	public void send(String... friendIds) {
		Bundle values = new Bundle();
		if (friendIds.length > 0) {
			// A made-up id from nanoTime; the SDK returns the id Facebook assigned.
			values.putString("request", String.valueOf(System.nanoTime()));
			for (int i = 0; i < friendIds.length; i++) {
				values.putString("to[" + i + "]", friendIds[i]);
			}
		}
		listener.onComplete(values, null);
		dismiss();
	}

	@Override
	public void cancel() {
		listener.onComplete(null, new FacebookOperationCanceledException());
		super.cancel();
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * Ignores the session, whereas the SDK's builder takes its app id and token from it.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}
}
