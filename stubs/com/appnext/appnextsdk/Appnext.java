// Stand-in for the Appnext SDK: no ad server is reached; the bubble is a plain orange placeholder dialog.
package com.appnext.appnextsdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

public class Appnext {
	private final Context context;

	public Appnext(Context context) {
		this.context = context;
	}

	// No ad server is reached, so the app id is not needed.
	public void setAppID(String appID) {
	}

	public void showBubble() {
		Dialog bubble = new Dialog(context);
		View placeholder = new View(context);
		placeholder.setBackgroundColor(Color.rgb(255, 152, 0));
		bubble.setContentView(placeholder, new LayoutParams(300, 300));
		bubble.show();
	}
}
