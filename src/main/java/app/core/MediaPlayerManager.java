/*
 * Plays audio through one shared ExoPlayer. When a non-empty copy of the track exists in the app's
 * music folder, it is decrypted with AES/CTR while it plays; otherwise the track URL is streamed
 * over HTTP, and URLs ending in mp4 go to a separate video activity instead. Starting playback
 * also starts a foreground service, requests audio focus, registers a headphone-unplug receiver
 * and takes wake and Wi-Fi locks. stopPlayback undoes the first three under the service's static
 * running flag and releases the locks on their own. Player events, position polls and download
 * results go to the single TransferListener given to setCallback. Downloads use FileDownloadTask
 * with the same key and IV, and mp4 files and public Music files are written without a cipher.
 */
package app.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.torridor.sasapp.MediaForegroundService;
import org.torridor.sasapp.PlayerActivity;

public class MediaPlayerManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Created by the first getInstance call, which keeps that call's context. clearInstance only
     * nulls this reference, so the next getInstance builds a new player, new locks and a new
     * receiver.
     */
    private static MediaPlayerManager instance;

    /**
     * Used for toasts, service intents and receiver registration. It is also cast to Activity in
     * showDownloadResultOnUi, so downloadCurrent's result toast needs an Activity context here.
     */
    private final Context context;
    private final ExoPlayer player;

    /**
     * May be null until setCallback runs. onPlaybackStateChanged, onIsPlayingChanged and
     * updateProgress return early when it is null.
     */
    private TransferListener callback;
    /**
     * Replaced wholesale by playPlaylist, and currentIndex is only ever set to 0 there.
     * getCurrentTrack and the download and delete methods bounds-check the index before using it.
     */
    private ArrayList<Track> playlist;
    private int currentIndex;

    /**
     * Initialised once for decryption in the constructor and stays null if that init throws. This
     * same instance is passed to every EncryptedDataSourceFactory.
     */
    private Cipher cipher;
    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final AudioManager audioManager;

    private final Handler handler;

    /**
     * Set on a transient focus loss while playing, so that a later focus gain resumes playback. It
     * is cleared on that resume or whenever playback starts.
     */
    private boolean resumeOnFocus = false;
    /**
     * Counts poll chains started by non-forced updateProgress calls. Forced polls reschedule
     * themselves without incrementing it, so while it is above zero, calls such as seekTo only
     * report the position and do not start a second chain. It is reset to 0 when polling stops.
     */
    private int pollCount = 0;

    private final IntentFilter noisyFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * A single Runnable instance, so that handler.removeCallbacks can cancel whichever poll is
     * pending.
     */
    private final Runnable progressRunnable = this::pollPosition;

    // ===================== Singleton =====================

    private MediaPlayerManager(Context context) {
        this.context = context;

        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired with a
        // timeout in startPlaybackService.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "EncryptedMediaPlayer:Log"
        );

        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi active while streaming. It is acquired without a timeout, so only
        // stopPlayback releases it.
        wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "EncryptedMediaPlayer:Log"
        );

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must happen on a thread that has one, and every poll runs on that thread.
        handler = new Handler();

        // Player
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new PlayerListener());

        // Crypto
        byte[] keyBytes = "YOUR_16_BYTE_KEY".getBytes();
        byte[] ivBytes = "YOUR_16_BYTE_IV_".getBytes();
        // The same key and IV feed this decrypting cipher and every encrypting cipher made in
        // downloadEncrypted. That is what lets files written by downloads be read back during
        // playback.
        keySpec = new SecretKeySpec(keyBytes, "AES");
        ivSpec = new IvParameterSpec(ivBytes);

        try {
            // CTR is a stream mode with no padding, so the decrypted output is exactly as long as
            // the stored file.
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MediaPlayerManager getInstance(Context context) {
        // Later calls return the existing instance and ignore the context they pass.
        if (instance == null) {
            instance = new MediaPlayerManager(context);
        }
        return instance;
    }

    // ===================== Player Listener =====================

    class PlayerListener implements Player.Listener {
        @Override
        public void onPlayerError(PlaybackException error) {
            Toast.makeText(
                    context,
                    "Connection issue!! Please check and try again.",
                    Toast.LENGTH_LONG
            ).show();

            // "error" is reported before stopPlayback tears down the service, audio focus and
            // locks.
            callback.onFailure("error");
            stopPlayback();
        }

        @Override
        public void onIsLoadingChanged(boolean b) {
            // The buffered position in milliseconds is sent as whole seconds. For example, 12 500
            // ms becomes 12.
            if (player.getBufferedPosition() >= 0) {
                callback.onBytes(player.getBufferedPosition() / 1000);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (callback == null) return;

            // 1 = idle, 2 = buffering, 4 = ended
            switch (state) {
                // States reach the listener as strings through onFailure. State 3 (ready) reports
                // nothing here, because "playing" and "paused" come from onIsPlayingChanged
                // instead.
                case 2:
                    callback.onFailure("buffering");
                    break;
                case 4:
                    callback.onComplete();
                    break;
                case 1:
                    callback.onFailure("idle");
                    break;
            }

            // Runs on every state change, but only sends an update intent while the service is
            // running.
            updatePlaybackService();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            try {
                long duration = player.getDuration();
                // getDuration returns a negative value while the duration is unknown, so only a
                // known length is sent, in seconds.
                if (duration >= 0) {
                    callback.onProgress(duration / 1000);
                }
            } catch (Exception ignored) { }
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            if (callback == null) return;

            // Entering the playing state starts the position poll chain through a non-forced
            // updateProgress call.
            if (player.isPlaying()) {
                updateProgress(false);
                resumeOnFocus = false;
                callback.onFailure("playing");
            } else {
                callback.onFailure("paused");
            }
        }
    }

    // ===================== Playback =====================

    public void playUrl(
            String id,
            String url,
            String fileName,
            String title,
            boolean downloaded,
            boolean play,
            String artist,
            String album
    ) {
        // Wraps the arguments into a one-item playlist, which replaces any current playlist.
        ArrayList<Track> tracks = new ArrayList<>();

        Track track = new Track();
        track.id = id;
        track.url = url;
        track.fileName = fileName;
        track.title = title;
        track.downloaded = downloaded;
        track.artist = artist;
        track.album = album;

        tracks.add(track);
        playPlaylist(tracks, play);
    }

    public void playPlaylist(ArrayList<Track> tracks, boolean play) {
        // Assigned before the empty check. A null or empty list therefore makes getCurrentTrack
        // return null and leaves the player as it was.
        playlist = tracks;
        if (playlist == null || playlist.size() == 0) return;

        currentIndex = 0;
        playTrack(playlist.get(0), play);
    }

    private void playTrack(Track track, boolean play) {
        // resolveInside runs outside the try and throws IllegalArgumentException for a name that
        // escapes the music folder, before the player is touched.
        File file = resolveInside(
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                track.fileName
        );

        Uri uri;
        DataSource.Factory factory;

        // A cached file of zero bytes does not count, so such a track streams from its URL
        // instead.
        if (isFileCached(file)) {
            factory = new EncryptedDataSourceFactory(cipher, keySpec, ivSpec);
            uri = Uri.fromFile(file);
        } else {
            factory = new DefaultHttpDataSource.Factory();
            uri = Uri.parse(track.url);
        }

        // The test is on the URL, not the file. A cached mp4 passes its local file URI to the
        // video activity, and the audio player and service are left alone.
        if (track.url.endsWith("mp4")) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("org.torridor.sasapp.VIDEO_URI", uri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            try {
                DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
                ProgressiveMediaSource source =
                        new ProgressiveMediaSource.Factory(factory, extractors)
                                .createMediaSource(MediaItem.fromUri(uri));

                // The player is prepared first. With play false the track loads but stays paused,
                // yet the service is still started below.
                player.setMediaSource(source);
                player.prepare();
                player.setPlayWhenReady(play);

                startPlaybackService();

            } catch (Exception e) {
                Toast.makeText(
                        context,
                        "Error in playing audio!",
                        Toast.LENGTH_LONG
                ).show();
                e.printStackTrace();
            }
        }
    }

    // ===================== Service & Focus =====================

    private void startPlaybackService() {
        // Focus is requested and the noisy receiver registered only on the call that flips the
        // running flag. stopPlayback undoes both under the same flag, which keeps register and
        // unregister paired.
        Intent intent = new Intent(context, MediaForegroundService.class);

        if (!MediaForegroundService.running) {
            intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.startforeground");
            MediaForegroundService.running = true;

            requestAudioFocus();
            context.registerReceiver(noisyReceiver, noisyFilter);
        } else {
            intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.update");
        }

        context.startService(intent);

        if (!wakeLock.isHeld()) {
            // The timeout is 2 × 60 × 60 × 1000 = 7 200 000 ms, so the wake lock lapses on its own
            // after two hours even if stopPlayback is never called.
            wakeLock.acquire(2 * 60 * 60 * 1000L);
        }
        if (!wifiLock.isHeld()) wifiLock.acquire();
    }

    private void updatePlaybackService() {
        Intent intent = new Intent(context, MediaForegroundService.class);
        if (MediaForegroundService.running) {
            intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.update");
            context.startService(intent);
        }
    }

    private void requestAudioFocus() {
        // On API 26 and above, focus goes through an AudioFocusRequest that accepts delayed gain,
        // so focus may arrive later as AUDIOFOCUS_GAIN in onAudioFocusChange. The request's result
        // is not checked on either path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest req = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN
            )
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

            audioManager.requestAudioFocus(req);
        } else {
            audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (player == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            // Ducking is handled like a gain: playback resumes only if a transient loss paused it,
            // and the volume is not lowered.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    player.setPlayWhenReady(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses without setting resumeOnFocus, so regaining focus later
                // does not restart playback.
                player.setPlayWhenReady(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The playing state is read before pausing, since isPlaying would be false
                // afterwards.
                resumeOnFocus = isPlaying();
                player.setPlayWhenReady(false);
                break;
        }
    }

    // ===================== Controls =====================

    public void togglePlayback() {
        // Focus is requested when about to play and abandoned when about to pause, then
        // playWhenReady is flipped. Any exception is swallowed.
        if (player == null) return;

        try {
            if (!player.getPlayWhenReady()) {
                requestAudioFocus();
            } else {
                audioManager.abandonAudioFocus(this);
            }
            player.setPlayWhenReady(!player.getPlayWhenReady());
        } catch (Exception ignored) { }
    }

    public void stopPlayback() {
        try {
            Intent intent = new Intent(context, MediaForegroundService.class);
            // Teardown of the service, focus and receiver runs only while the flag is set, and the
            // flag is cleared before the stop intent is sent. The player itself is not paused
            // here; stopAndRelease does that.
            if (MediaForegroundService.running) {
                intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.stopforeground");
                MediaForegroundService.running = false;
                context.startService(intent);

                audioManager.abandonAudioFocus(this);
                context.unregisterReceiver(noisyReceiver);
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) { }
    }

    public void stopAndRelease() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        stopPlayback();
    }

    public void seekTo(long seconds) {
        if (player != null) {
            // Converts seconds to milliseconds, so 90 becomes 90 000, then pushes a non-forced
            // progress update.
            player.seekTo(seconds * 1000);
            updateProgress(false);
        }
    }

    public void rewind() {
        if (player != null) {
            // Jumps back 15 s, clamped at the start. For example, position 10 000 gives −5 000,
            // which becomes 0.
            long pos = player.getCurrentPosition() - 15_000;
            if (pos < 0) pos = 0;
            player.seekTo(pos);
            updateProgress(false);
        }
    }

    public void fastForward() {
        if (player != null) {
            // Jumps ahead 30 s. Past the end it lands 4 s before the end instead: with a duration
            // of 200 000, position 185 000 gives 215 000, which becomes 196 000.
            long pos = player.getCurrentPosition() + 30_000;
            if (pos > player.getDuration()) {
                pos = player.getDuration() - 4_000;
            }
            player.seekTo(pos);
            updateProgress(false);
        }
    }

    // ===================== Utilities =====================

    public boolean isPlaying() {
        // 3 = ready
        return player != null
                && player.getPlaybackState() == 3
                && player.getPlayWhenReady();
    }

    public Track getCurrentTrack() {
        // size ≥ currentIndex + 1 is the upper bound check, so index 2 needs at least three
        // tracks.
        if (currentIndex >= 0 && playlist != null && playlist.size() >= currentIndex + 1) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            // The single-argument PlaybackParameters keeps pitch at 1 and changes only the speed.
            PlaybackParameters params = new PlaybackParameters(speed);
            player.setPlaybackParameters(params);
        }
    }

    public void setCallback(TransferListener callback) {
        this.callback = callback;
    }

    public void clearInstance() {
        // The player, locks and any registered receiver stay with the old object.
        instance = null;
    }

    /**
     * One instance, so that registerReceiver and unregisterReceiver act on the same object.
     */
    private final NoisyReceiver noisyReceiver = new NoisyReceiver();

    // Pauses playback when the headphones are unplugged.
    class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only pauses; focus, service and locks stay as they were.
            player.setPlayWhenReady(false);
        }
    }

    // ===================== File Operations =====================

    private boolean isFileCached(File file) {
        // Treats a missing or empty file as not cached. Playback then streams it, and downloads
        // fetch it again.
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The result must start with the base path plus a
     * separator, so "../x.mp3", or a sibling folder whose name begins with the base name, is
     * rejected, while "a/b.mp3" passes. A null base falls back to the working directory, and an
     * IOException is also turned into IllegalArgumentException.
     */
    private static File resolveInside(File base, String fileName) {
        File file = new File(base, fileName);
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return file;
    }

    public void deleteDownload(String rowKey, String fileName) {
        File file = resolveInside(
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                fileName
        );
        if (isFileCached(file)) {
            file.delete();
        }
        // Fires whether or not a file was actually deleted.
        callback.onMessage(rowKey);
    }

    public void deleteCurrentFile() {
        if (currentIndex >= 0 &&
                playlist != null &&
                playlist.size() >= currentIndex + 1) {

            Track track = playlist.get(currentIndex);
            // The track is marked as not downloaded even when there is no file to delete.
            track.downloaded = false;

            File file = resolveInside(
                    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    track.fileName
            );

            if (isFileCached(file)) {
                file.delete();
            }
        }
    }

    public void downloadCurrent(final String alias, boolean force) {
        if (currentIndex >= 0 &&
                playlist != null &&
                playlist.size() >= currentIndex + 1) {

            Track track = playlist.get(currentIndex);
            // The track is marked as downloaded before the download starts, whatever its outcome.
            track.downloaded = true;

            File file = resolveInside(
                    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    track.fileName
            );

            // A cached file is fetched again only when force is set. The result goes to a toast,
            // and no progress callback is passed.
            if (!isFileCached(file) || force) {
                Toast.makeText(context, "Downloading - " + alias, Toast.LENGTH_LONG).show();

                downloadEncrypted(
                        track.url,
                        track.fileName,
                        (ResultCallback) o -> showDownloadResultOnUi(alias, o),
                        null
                );
            }
        }
    }

    /**
     * The result callback hops to the UI thread through the Activity before showing the toast.
     */
    private void showDownloadResultOnUi(String alias, Object _onResult) {
        ((Activity) context).runOnUiThread(
                () -> showDownloadResult(_onResult, alias));
    }

    private void showDownloadResult(Object _onResult, String alias) {
        Toast.makeText(
                context,
                ((Boolean) _onResult ? "Download Complete - " : "Download Failed - ") + alias,
                Toast.LENGTH_LONG
        ).show();
    }

    public void downloadEncrypted(
            String url,
            String fileName,
            ResultCallback onResult,
            ResultCallback onRecord
    ) {
        try {
            File file = resolveInside(
                    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    fileName
            );

            // A fresh cipher is created in encrypt mode for each download, so the shared decrypt
            // cipher's state is left untouched.
            Cipher encryptedCipher = Cipher.getInstance("AES/CTR/NoPadding");
            encryptedCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            FileDownloadTask task = new FileDownloadTask(
                    url,
                    file,
                    encryptedCipher,
                    onResult,
                    onRecord
            );
            task.execute();

        } catch (Exception e) {
            e.printStackTrace();
            // Failures before the task starts, such as a bad name or a cipher error, are reported
            // as false through onResult, so onResult must not be null here.
            onResult.onDone(false);
        }
    }

    public void downloadToMusic(String alias, String fileName, String url) {
        ResultCallback onResult = (ResultCallback) o -> onMusicDownloaded(
                alias,
                fileName,
                o
        );

        ResultCallback onRecord = (ResultCallback) o -> reportMusicProgress(
                alias,
                o
        );

        try {
            // Targets the shared Music folder, and the null cipher means the file is stored
            // unencrypted.
            File targetFile = resolveInside(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    fileName
            );

            FileDownloadTask task = new FileDownloadTask(
                    url,
                    targetFile,
                    null,
                    onResult,
                    onRecord
            );
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            onResult.onDone(false);
        }
    }

    private void reportMusicProgress(String alias, Object _onRecord) {
        // The progress array is passed to the listener as it is, keyed by alias.
        callback.onRecord(alias, (int[]) _onRecord);
    }

    private void onMusicDownloaded(String alias, String fileName, Object _onResult) {
        // The listener hears the result before the toast is shown.
        callback.onResult(alias, (Boolean) _onResult);
        Toast.makeText(
                context,
                fileName + ((Boolean) _onResult ? " downloaded in Music directory." : " could not be downloaded."),
                Toast.LENGTH_LONG
        ).show();
    }

    public void downloadFile(
            String rowKey,
            String fileName,
            String url,
            boolean force
    ) {
        File file = resolveInside(
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                fileName
        );

        if (!isFileCached(file) || force) {
            ResultCallback onResult = (ResultCallback) o -> notifyDownloadDone(rowKey, o);
            ResultCallback onRecord = (ResultCallback) o -> reportProgress(rowKey, o);

            // mp4 URLs are saved without a cipher. This matches playTrack, which hands a cached
            // mp4's file URI straight to the video activity.
            if (url.endsWith("mp4")) {
                new FileDownloadTask(url, file, null, onResult, onRecord).execute();
            } else {
                downloadEncrypted(url, fileName, onResult, onRecord);
            }
        } else {
            // Already cached and not forced: success is reported at once, with no progress calls.
            callback.onResult(rowKey, true);
        }
    }

    private void notifyDownloadDone(String rowKey, Object _onResult) {
        callback.onResult(rowKey, (Boolean) _onResult);
    }

    private void reportProgress(String rowKey, Object _onRecord) {
        callback.onRecord(rowKey, (int[]) _onRecord);
    }

    // ===================== Progress =====================

    private void pollPosition() {
        // Forced, so each scheduled poll decides by itself whether to schedule the next one.
        updateProgress(true);
    }

    private void updateProgress(boolean force) {
        if (callback == null) return;

        final long pos = (player == null) ? 0L : player.getCurrentPosition();

        // Forced polls always evaluate. A non-forced call schedules only when no chain is running
        // (pollCount ≤ 0).
        if (force || pollCount <= 0) {

            // 1 = idle, 3 = ready, 4 = ended
            final int playbackState =
                    (player == null) ? 1 : player.getPlaybackState();

            // Polling continues while the player is neither idle nor ended and is set to play.
            // This includes buffering, which polls every second.
            if (playbackState != 1 &&
                    playbackState != 4 &&
                    player.getPlayWhenReady()) {

                final boolean playing =
                        player.getPlayWhenReady() && playbackState == 3;

                long delayNextPollMs = 1000L;
                if (playing) {
                    // Aims the next poll at the next whole second. For example, position 2 350
                    // gives 650 ms. When that gap is under 200 ms, 300 is added: position 2 900
                    // gives 100, which becomes 400.
                    delayNextPollMs = 1000L - (pos % 1000L);
                    if (delayNextPollMs < 200L) {
                        delayNextPollMs += 300L;
                    }
                }

                // Firing 100 ms early means 650 becomes 550.
                handler.postDelayed(progressRunnable, delayNextPollMs - 100L);
                if (!force) pollCount++;

            } else {
                // Stopping cancels any pending poll and resets the counter, so the next non-forced
                // call can start a new chain.
                handler.removeCallbacks(progressRunnable);
                pollCount = 0;
            }
        }
        // Reported on every call, in whole seconds. For example, 2 350 ms becomes 2.
        callback.onLength(pos / 1000L);
    }
}
