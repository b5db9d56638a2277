package app.core;

import android.app.Activity;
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

import d3.l_2;
import d3.u_2;

import f3.f0_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import k1.a4_2;
import k1.c2_2;
import k1.h2_2;
import k1.t2_2;
import k1.v3_2;
import k1.v_2;
import k1.w2_2;
import k1.x2_2;
import k1.z2_2;
import k1.z_2;

import m2.r0_2;

import org.torridor.sasapp.MediaForegroundService;
import org.torridor.sasapp.PlayerActivity;

import p1.i_2;

public class MediaPlayerManager implements AudioManager.OnAudioFocusChangeListener {

    private static MediaPlayerManager instance;

    private final Context context;
    private final z_2 player;

    private TransferListener callback;
    private ArrayList<Track> playlist;
    private int currentIndex;

    private Cipher cipher;
    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final AudioManager audioManager;

    private final Handler handler;

    private boolean resumeOnFocus = false;
    private int pollCount = 0;

    private final IntentFilter noisyFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final Runnable progressRunnable = this::pollPosition;

    // ===================== Singleton =====================

    private MediaPlayerManager(Context context) {
        this.context = context;

        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "EncryptedMediaPlayer:Log"
        );

        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "EncryptedMediaPlayer:Log"
        );

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();

        // Player
        player = new z_2.b_2(context).e();
        player.K(new PlayerListener());

        // Crypto
        byte[] keyBytes = "YOUR_16_BYTE_KEY".getBytes();
        byte[] ivBytes = "YOUR_16_BYTE_IV_".getBytes();
        keySpec = new SecretKeySpec(keyBytes, "AES");
        ivSpec = new IvParameterSpec(ivBytes);

        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MediaPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerManager(context);
        }
        return instance;
    }

    // ===================== Player Listener =====================

    class PlayerListener implements x2_2.d_2 {
        @Override
        public void A(int i) {
            z2_2.p(this, i);
        }

        @Override
        public void B(boolean b, int i) {
            z2_2.s(this, b, i);
        }

        @Override
        public void C(t2_2 error) {
            Toast.makeText(
                    context,
                    "Connection issue!! Please check and try again.",
                    Toast.LENGTH_LONG
            ).show();

            callback.onFailure("error");
            stopPlayback();
        }

        @Override
        public void D(boolean b) {
            z2_2.i(this, b);
        }

        @Override
        public void E(int i) {
            z2_2.t(this, i);
        }

        @Override
        public void K(boolean b) {
            if (player.o() >= 0) {
                callback.onBytes(player.o() / 1000);
            }
        }

        @Override
        public void L() {
            z2_2.v(this);
        }

        @Override
        public void M() {
            z2_2.x(this);
        }

        @Override
        public void N(t2_2 error) {
            z2_2.r(this, error);
        }

        @Override
        public void S(int state) {
            if (callback == null) return;

            // 1 = idle, 2 = buffering, 4 = ended
            switch (state) {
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

            updatePlaybackService();
        }

        @Override
        public void T(boolean b, int i) {
            z2_2.m(this, b, i);
        }

        @Override
        public void V(x2_2.b_2 commands) {
            z2_2.a(this, commands);
        }

        @Override
        public void Y(h2_2 mediaMetadata) {
            z2_2.k(this, mediaMetadata);
        }

        @Override
        public void a0(boolean b) {
            z2_2.y(this, b);
        }

        @Override
        public void b(boolean b) {
            z2_2.z(this, b);
        }

        @Override
        public void c0(int i, int i1) {
            z2_2.A(this, i, i1);
        }

        @Override
        public void d(w2_2 playbackParameters) {
            z2_2.n(this, playbackParameters);
        }

        @Override
        public void d0(x2_2.e_2 oldPosition, x2_2.e_2 newPosition, int reason) {
            z2_2.u(this, oldPosition, newPosition, reason);
        }

        @Override
        public void f0(a4_2 tracks) {
            z2_2.C(this, tracks);
        }

        @Override
        public void h0(x2_2 eventSource, x2_2.c_2 events) {
            z2_2.f(this, eventSource, events);
        }

        @Override
        public void j(int i) {
            z2_2.w(this, i);
        }

        @Override
        public void j0(c2_2 mediaItem, int i) {
            z2_2.j(this, mediaItem, i);
        }

        @Override
        public void k(List cues) {
            z2_2.b(this, cues);
        }

        @Override
        public void k0(v3_2 timeline, int reason) {
            try {
                long duration = player.getDuration();
                if (duration >= 0) {
                    callback.onProgress(duration / 1000);
                }
            } catch (Exception ignored) { }
        }

        @Override
        public void m0(v_2 deviceInfo) {
            z2_2.d(this, deviceInfo);
        }

        @Override
        public void n(c2.a_2 metadata) {
            z2_2.l(this, metadata);
        }

        @Override
        public void n0(int i, boolean b) {
            z2_2.e(this, i, b);
        }

        @Override
        public void o0(boolean playing) {
            if (callback == null) return;

            if (player.x()) {
                updateProgress(false);
                resumeOnFocus = false;
                callback.onFailure("playing");
            } else {
                callback.onFailure("paused");
            }
        }

        @Override
        public void p(r2.f_2 cueGroup) {
            z2_2.c(this, cueGroup);
        }

        @Override
        public void u(f0_2 videoSize) {
            z2_2.D(this, videoSize);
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
        playlist = tracks;
        if (playlist == null || playlist.size() == 0) return;

        currentIndex = 0;
        playTrack(playlist.get(0), play);
    }

    private void playTrack(Track track, boolean play) {
        File file = resolveInside(
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                track.fileName
        );

        Uri uri;
        l_2.a_2 factory;

        if (isFileCached(file)) {
            factory = new EncryptedDataSourceFactory(cipher, keySpec, ivSpec);
            uri = Uri.fromFile(file);
        } else {
            factory = new u_2.b_2();
            uri = Uri.parse(track.url);
        }

        if (track.url.endsWith("mp4")) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("org.torridor.sasapp.VIDEO_URI", uri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            try {
                i_2 extractors = new i_2();
                r0_2 source =
                        new r0_2.b_2(factory, extractors)
                                .c(c2_2.e(uri));

                player.N(source);
                player.b();
                player.h(play);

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
            wakeLock.acquire(2 * 60 * 60 * 1000L);
            wifiLock.acquire();
        }
    }

    private void updatePlaybackService() {
        Intent intent = new Intent(context, MediaForegroundService.class);
        if (MediaForegroundService.running) {
            intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.update");
            context.startService(intent);
        }
    }

    private void requestAudioFocus() {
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
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    player.h(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                player.h(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocus = isPlaying();
                player.h(false);
                break;
        }
    }

    // ===================== Controls =====================

    public void togglePlayback() {
        if (player == null) return;

        try {
            if (!player.p()) {
                requestAudioFocus();
            } else {
                audioManager.abandonAudioFocus(this);
            }
            player.h(!player.p());
        } catch (Exception ignored) { }
    }

    public void stopPlayback() {
        try {
            Intent intent = new Intent(context, MediaForegroundService.class);
            if (MediaForegroundService.running) {
                intent.setAction("org.torridor.sasapp.mediaforegroundservice.action.stopforeground");
                MediaForegroundService.running = false;
                context.startService(intent);

                audioManager.abandonAudioFocus(this);
                context.unregisterReceiver(noisyReceiver);
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
                wifiLock.release();
            }
        } catch (Exception ignored) { }
    }

    public void stopAndRelease() {
        if (player != null) {
            player.h(false);
        }
        stopPlayback();
    }

    public void seekTo(long seconds) {
        if (player != null) {
            player.U(seconds * 1000);
            updateProgress(false);
        }
    }

    public void rewind() {
        if (player != null) {
            long pos = player.d0() - 15_000;
            if (pos < 0) pos = 0;
            player.U(pos);
            updateProgress(false);
        }
    }

    public void fastForward() {
        if (player != null) {
            long pos = player.d0() + 30_000;
            if (pos > player.getDuration()) {
                pos = player.getDuration() - 4_000;
            }
            player.U(pos);
            updateProgress(false);
        }
    }

    // ===================== Utilities =====================

    public boolean isPlaying() {
        // 3 = ready
        return player != null
                && player.s() == 3
                && player.p();
    }

    public Track getCurrentTrack() {
        if (currentIndex >= 0 && playlist != null && playlist.size() >= currentIndex + 1) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    public void setVolume(float volume) {
        if (player != null) {
            w2_2 params = new w2_2(volume);
            player.c(params);
        }
    }

    public void setCallback(TransferListener callback) {
        this.callback = callback;
    }

    public void clearInstance() {
        instance = null;
    }

    private final NoisyReceiver noisyReceiver = new NoisyReceiver();

    // ===================== File Operations =====================

    private boolean isFileCached(File file) {
        return file != null && file.exists() && file.length() > 0;
    }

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
        callback.onMessage(rowKey);
    }

    public void deleteCurrentFile() {
        if (currentIndex >= 0 &&
                playlist != null &&
                playlist.size() >= currentIndex + 1) {

            Track track = playlist.get(currentIndex);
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
            track.downloaded = true;

            File file = resolveInside(
                    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    track.fileName
            );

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
            onResult.accept(false);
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
            onResult.accept(false);
        }
    }

    private void reportMusicProgress(String alias, Object _onRecord) {
        callback.onRecord(alias, (int[]) _onRecord);
    }

    private void onMusicDownloaded(String alias, String fileName, Object _onResult) {
        callback.onResult(alias, (Boolean) _onResult);
        Toast.makeText(
                context,
                fileName + " downloaded in Music directory.",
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

            if (url.endsWith("mp4")) {
                new FileDownloadTask(url, file, null, onResult, onRecord).execute();
            } else {
                downloadEncrypted(url, fileName, onResult, onRecord);
            }
        } else {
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
        updateProgress(true);
    }

    private void updateProgress(boolean force) {
        if (callback == null) return;

        final long pos = (player == null) ? 0L : player.d0();

        if (force || pollCount <= 0) {

            // 1 = idle, 3 = ready, 4 = ended
            final int playbackState =
                    (player == null) ? 1 : player.s();

            if (playbackState != 1 &&
                    playbackState != 4 &&
                    player.p()) {

                final boolean playing =
                        player.p() && playbackState == 3;

                long delayNextPollMs = 1000L;
                if (playing) {
                    delayNextPollMs = 1000L - (pos % 1000L);
                    if (delayNextPollMs < 200L) {
                        delayNextPollMs += 300L;
                    }
                }

                handler.postDelayed(progressRunnable, delayNextPollMs - 100L);
                if (!force) pollCount++;

            } else {
                handler.removeCallbacks(progressRunnable);
                pollCount--;
            }
        }
        callback.onLength(pos / 1000L);
    }
}
