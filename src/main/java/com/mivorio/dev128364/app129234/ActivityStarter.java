package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen when run, e.g. after an interstitial ad (AdLoader.showInterstitial). */
public class ActivityStarter implements Runnable {
	/**
	 * The activity is held until run() is called, and the intent starts from it.
	 */
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
