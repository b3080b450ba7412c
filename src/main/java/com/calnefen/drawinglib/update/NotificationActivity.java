package com.calnefen.drawinglib.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When opened from a notification with no task behind it, rebuild the back stack. The root
		// activity goes first and the update notice is started on top of it.
		if(isTaskRoot()) {
			final Intent rootIntent = new Intent(this, getRootActivity());
			rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final Intent notificationActivity = new Intent(this, getUpdateNotifyActivity());
			notificationActivity.putExtras(getIntent().getExtras());
			startActivities(new Intent[] {rootIntent, notificationActivity});
		}
		// Always finishes. If a task already exists, this trampoline activity is simply dropped
		// from it.
		finish();
	}

	/**
	 * Returns the real activity of the app to be started when this activity is the root of its task.
	 * @return the main activity of the app
	 */
	protected abstract Class getRootActivity();

	/**
	 * Returns the activity to be created to show information that a new version is available.
	 * @return the notification activity
	 */
	protected abstract Class getUpdateNotifyActivity();
}
