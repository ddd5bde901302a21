/*
 * Runs the app as one activity that swaps two fragments in its content area: onCreate makes sure a
 * Facebook session is active and then shows the web fragment, and showFragment can record each
 * swap so Back restores the previous fragment.
 */
package com.norlavo.hotfans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.facebook.Session;

public class MainActivity extends FragmentActivity {
	// Index 0 is the splash, 1 the web page.
	private final Fragment[] fragments = { new SplashFragment(), new WebFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// WebFragment.onResume reads the active session's token.
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(this));
		}
		showFragment(1, false);
	}

	public void showFragment(int fragmentIndex, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// An index other than 0 or 1 throws, and the same two fragment instances are reused on
		// every swap.
		transaction.replace(android.R.id.content, fragments[fragmentIndex]);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
