package org.torridor.sasapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.torridor.sasapp.AppStart.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.core.EncryptedDataSource;
import app.core.FileDownloadTask;
import app.core.MediaPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    static final byte[] SHORT = wav(1), LONG = wav(40);
    static HttpServer server;
    static String base;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private JsBridge page;

    /** A PCM WAV of a 440 Hz tone, 8 kHz mono. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        return b.array();
    }

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestURI().getPath().startsWith("/long") ? LONG : SHORT;
            boolean found = !x.getRequestURI().getPath().startsWith("/missing");
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void start() throws Exception {
        newProcess();
        a = launch(launcher());
        page = Page.bridge(a);
    }

    /** Lets the main looper's clock run in small steps, as a device's would, until done holds. */
    static void run(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try { Thread.sleep(1); } catch (InterruptedException e) { return; }
        }
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(MediaPlayerManager.getInstance(a), "player");
    }

    private File music(String name) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), name);
    }

    /** The system's part: runs the service command the app started, as Android would. */
    private MediaForegroundService service(Intent command) {
        return Robolectric.buildService(MediaForegroundService.class, command).create().startCommand(0, 1).get();
    }

    private void play(String src, String filename) {
        page.playMedia(src, filename, "Title " + filename, "", false, false, 0, "Artist", "Album");
    }

    @Test
    public void job15_playOneItemReportsToThePageAndNotifies() {
        play(base + "short.wav", "short.wav");
        run(() -> !Page.got("didPlayToEnd()").isEmpty());
        assertTrue(Page.calls.containsAll(List.of("didUpdateStatus('buffering')", "didUpdateStatus('playing')", "didUpdateDuration(1)", "didPlayToEnd()")));
        assertFalse(Page.got("didUpdateElapsedTime(").isEmpty());
        assertFalse(Page.got("didUpdateLoadedByteRanges(0, ").isEmpty());
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("org.torridor.sasapp.mediaforegroundservice.action.startforeground", command.getAction());
        Notification n = shadowOf(service(command)).getLastForegroundNotification();
        assertEquals("Title short.wav", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist - Album", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
    }

    @Test
    public void job16_playlistPlaysItsFirstItem() {
        page.playAllMedia("[{audioId:'a1', src:'" + base + "long.wav', filename:'long.wav', title:'One', isFav:true},"
                + "{audioId:'a2', src:'" + base + "short.wav', filename:'short.wav', title:'Two', isFav:false}]");
        run(() -> Page.calls.contains("didUpdateStatus('playing')"));
        assertTrue(Page.calls.contains("didUpdateDuration(40)"));
        Notification n = shadowOf(service(shadowOf(app).getNextStartedService())).getLastForegroundNotification();
        assertEquals("One", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void job17_controlsNotificationActionsFocusAndNoise() {
        play(base + "long.wav", "long.wav");
        run(() -> player().isPlaying());
        page.seekToTime(10);
        page.setPlaybackSpeed(1.5f);
        ShadowLooper.idleMainLooper();
        assertTrue(Page.calls.contains("didUpdateElapsedTime(10)"));
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0);
        String action = "org.torridor.sasapp.mediaforegroundservice.action.";
        service(new Intent(action + "prev"));
        assertEquals(0, player().getCurrentPosition());
        service(new Intent(action + "next"));
        assertEquals(30_000, player().getCurrentPosition(), 100);
        service(new Intent(action + "next"));
        assertEquals(36_000, player().getCurrentPosition(), 100);
        service(new Intent(action + "play"));
        assertFalse(player().getPlayWhenReady());
        page.togglePlayPause();
        run(() -> player().isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().getPlayWhenReady());
        page.togglePlayPause();
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(player().getPlayWhenReady());
        page.stopAndRelease();
        ShadowLooper.idleMainLooper();
        assertFalse(MediaForegroundService.running);
    }

    @Test
    public void wifiLockIsReleasedAfterTheTimedWakeLockRunsOut() {
        play(base + "long.wav", "long.wav");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(3, TimeUnit.HOURS);
        play(base + "long.wav", "long.wav");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(3, TimeUnit.HOURS);
        page.stopAndRelease();
        ShadowLooper.idleMainLooper();
        assertFalse(((android.net.wifi.WifiManager.WifiLock) ReflectionHelpers.getField(MediaPlayerManager.getInstance(a), "wifiLock")).isHeld());
    }

    @Test
    public void job18_videoOpensThePlayerActivity() {
        play(base + "clip.mp4", "clip.mp4");
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(base + "clip.mp4", video.getStringExtra("org.torridor.sasapp.VIDEO_URI"));
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, video).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = screen.findViewById(R.id.video_view);
        assertEquals(base + "clip.mp4", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertNotEquals(0, view.getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void job19_offlineMediaIsEncryptedAndPlaysFromTheCache() throws Exception {
        page.downloadMedia(base + "short.wav", "short.wav", "Short", false);
        run(() -> !Page.got("didDownloadMedia(").isEmpty());
        assertEquals("didDownloadMedia(" + "'" + base + "short.wav'" + ", true)", Page.got("didDownloadMedia(").get(0));
        assertFalse(Page.got("didDownloadAudioData(").isEmpty());
        byte[] stored = Files.readAllBytes(music("short.wav").toPath());
        assertEquals(SHORT.length, stored.length);
        assertFalse(java.util.Arrays.equals(SHORT, stored));
        page.downloadMedia(base + "short.wav", "short.wav", "Short", false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, Page.got("didDownloadMedia(").size());
        play(base + "missing.wav", "short.wav");
        run(() -> !Page.got("didPlayToEnd()").isEmpty());
        assertTrue(Page.got("didUpdateStatus('error')").isEmpty());
        play(base + "long.wav", "long.wav");
        page.downloadCurrentMedia("Long");
        run(() -> ShadowToast.getTextOfLatestToast().startsWith("Download Complete"));
        assertEquals("Download Complete - Long", ShadowToast.getTextOfLatestToast());
        assertEquals(LONG.length, music("long.wav").length());
        play(base + "missing.wav", "long.wav");
        page.seekToTime(38);
        run(() -> Page.got("didPlayToEnd()").size() == 2);
        assertTrue(Page.got("didUpdateStatus('error')").isEmpty());
        play(base + "missing.wav", "uncached.wav");
        run(() -> !Page.got("didUpdateStatus('error')").isEmpty());
        assertFalse(Page.got("didUpdateStatus('error')").isEmpty());
    }

    @Test
    public void job20_exportSavesAPlainCopy() throws Exception {
        File publicMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        publicMusic.mkdirs();
        page.exportMedia(base + "short.wav", "plain.wav", "Short");
        run(() -> !Page.got("didDownloadMedia(").isEmpty());
        assertArrayEquals(SHORT, Files.readAllBytes(new File(publicMusic, "plain.wav").toPath()));
        assertTrue(Page.got("didDownloadMedia(").get(0).endsWith(", true)"));
        assertFalse(Page.got("didDownloadAudioData(").isEmpty());
        assertEquals("plain.wav downloaded in Music directory.", ShadowToast.getTextOfLatestToast());
        page.exportMedia(base + "short.wav", "../escape.wav", "Short");
        ShadowLooper.idleMainLooper();
        assertTrue(Page.got("didDownloadMedia(").get(1).endsWith(", false)"));
        assertFalse(new File(publicMusic.getParentFile(), "escape.wav").exists());
    }

    @Test
    public void job21_deleteRemovesTheCachedFile() throws Exception {
        Files.write(music("a.wav").toPath(), SHORT);
        Files.write(music("b.wav").toPath(), SHORT);
        page.deleteMedia("row 'ü'\n", "a.wav");
        ShadowLooper.idleMainLooper();
        assertFalse(music("a.wav").exists());
        assertEquals("didDeleteMedia('row \\u0027\\u00fc\\u0027\\u000a')", Page.got("didDeleteMedia(").get(0));
        play(base + "b.wav", "b.wav");
        page.deleteCurrentMedia();
        ShadowLooper.idleMainLooper();
        assertFalse(music("b.wav").exists());
    }

    @Test
    public void downloadEncryptsWhatTheDataSourceDecryptsAndReportsWholePercents() throws Exception {
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher encrypt = Cipher.getInstance("AES/CTR/NoPadding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, iv);
        File file = music("rule.wav");
        List<Object> done = new ArrayList<>();
        List<Long> percents = new ArrayList<>();
        new FileDownloadTask(base + "long.wav", file, encrypt, done::add, p -> percents.add(((int[]) p)[1] * 100L / ((int[]) p)[2])).execute();
        new FileDownloadTask(base + "missing.wav", music("none.wav"), null, done::add, null).execute();
        run(() -> done.size() == 2);
        assertTrue(done.contains(true) && done.contains(false));
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i) > percents.get(i - 1));
        assertEquals(100, (long) percents.get(percents.size() - 1));

        EncryptedDataSource source = new EncryptedDataSource(Cipher.getInstance("AES/CTR/NoPadding"), key, iv);
        long left = source.open(new DataSpec.Builder().setUri(android.net.Uri.fromFile(file)).setPosition(1001).build());
        assertEquals(LONG.length - 1001, left);
        byte[] plain = new byte[(int) left];
        for (int at = 0, n; at < plain.length && (n = source.read(plain, at, plain.length - at)) > 0; ) at += n;
        source.close();
        assertArrayEquals(java.util.Arrays.copyOfRange(LONG, 1001, LONG.length), plain);
        source.open(new DataSpec.Builder().setUri(android.net.Uri.fromFile(file)).setPosition(LONG.length - 10).setLength(100).build());
        assertEquals(10, source.read(new byte[100], 0, 100));
        assertThrows(EncryptedDataSource.DataSourceException.class, () -> source.read(new byte[100], 0, 100));
    }
}
