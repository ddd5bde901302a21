// Stand-in for AdMob's banner AdView: no ad server is reached; a loaded ad is a plain grey bar.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	/**
	 * AdMob reads the adSize and adUnitId attributes here; this class ignores them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		setBackgroundColor(Color.GRAY);
	}

	// This stand-in has no refresh work to stop or start again.
	public void pause() {
	}

	public void resume() {
	}

	// Releases the ad: the placeholder goes.
	public void destroy() {
		setBackground(null);
	}
}
