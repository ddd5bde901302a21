/*
 * Inflates the splash layout without attaching it, leaving that to the fragment manager;
 * MainActivity shows it at index 0.
 */
package com.norlavo.hotfans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash, container, false);
	}
}
