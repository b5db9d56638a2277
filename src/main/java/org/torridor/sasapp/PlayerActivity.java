/*
 * Plays the video URI passed in an intent extra with ExoPlayer. The player is created and released
 * at lifecycle points that depend on the API level. The play state, window and position are saved
 * on release and restored when playback starts again.
 */
package org.torridor.sasapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

public class PlayerActivity extends AppCompatActivity {

	private String videoUri;
	private PlayerView playerView;
	private Player player;

	private boolean playWhenReady = true;
	private int currentWindow = 0;
	private long playbackPosition = 0;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.player_activity);

		playerView = findViewById(R.id.video_view);

		final Intent intent = getIntent();
		videoUri = intent.getStringExtra("org.torridor.sasapp.VIDEO_URI");
	}

	@SuppressLint("InlinedApi")
	private void hideSystemUiFlags() {
		playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Restores the state saved by releasePlayer, which is window 0 at position 0 on first start.
	 */
	private void startPlayback() {

		player = new ExoPlayer.Builder(this).build();
		playerView.setPlayer(player);
		MediaItem mediaItem = MediaItem.fromUri(videoUri);
		player.setMediaItem(mediaItem);
		player.setPlayWhenReady(playWhenReady);
		player.seekTo(currentWindow, playbackPosition);
		player.prepare();
	}

	/**
	 * Saves the state before release, so the next startPlayback resumes where playback stopped.
	 */
	private void releasePlayer() {

		if(player != null) {
			playWhenReady = player.getPlayWhenReady();
			playbackPosition = player.getCurrentPosition();
			currentWindow = player.getCurrentWindowIndex();
			player.release();
			player = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Below API N the player lives from onResume to onPause, and from N onward from onStart to
		// onStop.
		if(Util.SDK_INT < Build.VERSION_CODES.N)
			releasePlayer();
	}

	@Override
	public void onResume() {

		super.onResume();

		hideSystemUiFlags();

		// From N onward, onStart has normally already created the player, so this only fills a gap
		// when the player is null.
		if((Util.SDK_INT < Build.VERSION_CODES.N || player == null))
			startPlayback();
	}

	@Override
	public void onStart() {

		super.onStart();
		if(Util.SDK_INT >= Build.VERSION_CODES.N)
			startPlayback();
	}

	@Override
	public void onStop() {

		super.onStop();
		if(Util.SDK_INT >= Build.VERSION_CODES.N)
			releasePlayer();
	}
}
