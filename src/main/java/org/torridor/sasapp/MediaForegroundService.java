/*
 * Keeps a media notification in the foreground, with rewind, play/pause and forward buttons. Each
 * button sends an action intent back to this service. onStartCommand dispatches on the action: it
 * starts the foreground notification, forwards transport commands to the MediaPlayerManager
 * singleton, rebuilds the notification, or stops the service. Each build reads the manager's
 * current track and play state. The notification is posted under id 101 both at start and on
 * update, so an update replaces it in place.
 */
package org.torridor.sasapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.core.MediaPlayerManager;
import app.core.Track;

public class MediaForegroundService extends Service {

	public static boolean running = false;

	/**
	 * The service is only started and never bound.
	 */
	public IBinder onBind(Intent intent) {

		return null;
	}

	public void onCreate() {

		super.onCreate();
	}

	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * A null or unknown action is ignored, and any exception from a command is caught.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			if(intent != null && intent.getAction() != null) {
				if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.startforeground"))
					startForegroundNotification();
				else if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.prev"))
					MediaPlayerManager.getInstance(this.getApplicationContext()).rewind();
				else if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.play"))
					MediaPlayerManager.getInstance(this.getApplicationContext()).togglePlayback();
				else if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.next"))
					MediaPlayerManager.getInstance(this.getApplicationContext()).fastForward();
				else if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.update"))
					updateNotification();
				else if(intent.getAction().equals("org.torridor.sasapp.mediaforegroundservice.action.stopforeground")) {
					// Removes the notification before the service stops itself.
					stopForeground(true);
					stopSelf();
				}
			}
		} catch(Exception e) {
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns null when anything throws, and both callers then skip posting.
	 */
	private Notification buildNotification() {
		try {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pendingIntent;
			int PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// FLAG_IMMUTABLE is added from Android M onward; both branches then make the same
				// call.
				PI_FLAGS |= PendingIntent.FLAG_IMMUTABLE;
				pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PI_FLAGS);
			} else {
				pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PI_FLAGS);
			}

			Intent previousIntent = new Intent(this, MediaForegroundService.class);
			previousIntent.setAction("org.torridor.sasapp.mediaforegroundservice.action.prev");
			// All three service intents use request code 0 but have different actions, so they
			// stay separate PendingIntents.
			PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
					previousIntent, PI_FLAGS);

			Intent playIntent = new Intent(this, MediaForegroundService.class);
			playIntent.setAction("org.torridor.sasapp.mediaforegroundservice.action.play");
			PendingIntent pplayIntent = PendingIntent.getService(this, 0,
					playIntent, PI_FLAGS);

			Intent nextIntent = new Intent(this, MediaForegroundService.class);
			nextIntent.setAction("org.torridor.sasapp.mediaforegroundservice.action.next");
			PendingIntent pnextIntent = PendingIntent.getService(this, 0,
					nextIntent, PI_FLAGS);

			final Bitmap icon = BitmapFactory.decodeResource(getResources(),
					R.mipmap.ic_launcher);
			// update playstate
			final MediaPlayerManager manager = MediaPlayerManager.getInstance(this.getApplicationContext());
			Track currentTrack = null;
			boolean isPlaying = false;
			// With no manager, the fallback text is shown and the button reads Play.
			if(manager !=null){
				currentTrack = manager.getCurrentTrack();
				isPlaying = manager.isPlaying();
			}
			final Track track = currentTrack;
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
					getString(R.string.media_notification_channel_id));
			if(track != null)
				notificationBuilder.setContentTitle(track.title).setTicker(track.title).setContentText(track.artist + " - " + track.album);
			else
				notificationBuilder.setContentTitle("Example Media").setTicker("Example Media").setContentText("Example");
			notificationBuilder.setSmallIcon(R.drawable.ic_menu_fire)
					.setColor(getResources().getColor(R.color.colorPrimary))
					.setLargeIcon(icon)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.addAction(R.drawable.exo_controls_rewind, "Rewind", ppreviousIntent)
					.addAction(isPlaying ? R.drawable.exo_controls_pause : R.drawable.exo_controls_play, isPlaying ? "Pause" : "Play",
							pplayIntent)
					.addAction(R.drawable.exo_controls_fastforward,
							"Forward", pnextIntent)
					.setPriority(-1)
					.setWhen(0)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setCategory(Notification.CATEGORY_TRANSPORT)
					.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2));

			return notificationBuilder.build();
		} catch (Exception e) {
			return null;
		}
	}

	private void startForegroundNotification(){
		// this is it, we'll build the notification and setup the buttons.
		Notification notification = buildNotification();
		// No foreground start happens when the build failed.
		if(notification != null)
			startForeground(101, notification);
	}

	public void updateNotification(){
		Notification notification = buildNotification();
		if(notification != null) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Reusing id 101 replaces the notification shown by startForegroundNotification.
			mNotificationManager.notify(101, notification);
		}
	}
}
