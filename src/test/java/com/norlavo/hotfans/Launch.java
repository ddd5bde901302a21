/*
 * Builds MainActivity with a launcher intent and runs it from create to resume. It then prints to
 * standard output each log entry whose tag starts with HotFans, and the URL the web view loaded
 * last.
 */
package com.norlavo.hotfans;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start, not a test: `mvn -q test -Dtest=Launch` starts MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The shadow log holds everything logged during setup, so the app's start-up messages
		// print in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.startsWith("HotFans")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		WebView webView = activity.findViewById(R.id.WebView1);
		System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
	}
}
