/*
 * Turns each Firebase message into an intent that starts MainActivity, with the notification body
 * and data pairs as string extras. New tokens are stored with a sync-needed flag, and the app is
 * subscribed to two topics.
 */
package org.torridor.sasapp;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import preferences.PreferenceStore;

public class MessagingService extends FirebaseMessagingService {

	public MessagingService() {
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Intent intent;

		if(message.getNotification() != null) {
			final RemoteMessage.Notification notification = message.getNotification();
			final Bundle bundle = new Bundle();
			// MainActivity shows this key in a snackbar. Data pairs are copied afterwards, so a
			// data key with the same name overrides it.
			bundle.putString("notificationBody", notification.getBody());
			if(message.getData().size() > 0)
				for(Map.Entry<String, String> entry : message.getData().entrySet())
					bundle.putString(entry.getKey(), entry.getValue());
			intent = new Intent(this, MainActivity.class);
			intent.putExtras(bundle);
		} else if(message.getData().size() > 0) {
			final Bundle bundle = new Bundle();
			for(Map.Entry<String, String> entry : message.getData().entrySet())
				bundle.putString(entry.getKey(), entry.getValue());
			intent = new Intent(this, MainActivity.class);
			intent.putExtras(bundle);
		} else
			return;

		// Needed because the activity is started from a service rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	@Override
	public void onNewToken(String s) {

		PreferenceStore prefs = new PreferenceStore(this);
		final String tokenKey = getString(R.string.app_token);
		final String token = prefs.getString(tokenKey, null);
		// Stores the token and marks it for sync only when it differs from the saved one.
		if(token == null || !token.equals(s)) {
			PreferenceStore.Editor ed = prefs.edit();
			ed.putString(tokenKey, s);
			ed.putBoolean(getString(R.string.app_token_sync_needed), true);
		}

		FirebaseMessaging.getInstance().subscribeToTopic("all");
		FirebaseMessaging.getInstance().subscribeToTopic("all_android");
	}
}
