package org.torridor.sasapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppConfig;

/**
 * The host's part, as Android plays it when the app starts: a new process (the app's singletons
 * empty), the manifest's FirebaseInitProvider, then MainActivity launched with the launcher intent.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Runs the main looper, as Android's would, until done holds or ten seconds pass. */
    public static void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** A new process: the singletons and the config values start empty, Firebase is set up. */
    public static void newProcess() throws Exception {
        for (String s : new String[] {"app.core.AppUpdateManager#instance", "org.torridor.sasapp.WebViewHost#instance",
                "app.core.ShareAndDownloadHelper#instance", "app.core.MediaPlayerManager#instance",
                "com.google.firebase.messaging.FirebaseMessaging#store", "com.google.firebase.messaging.TopicsStore#topicsStoreWeakReference"}) {
            Field f = Class.forName(s.split("#")[0]).getDeclaredField(s.split("#")[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (Field f : AppConfig.class.getFields())
            if (!Modifier.isFinal(f.getModifiers())) f.set(null, f.getType() == boolean.class ? false : null);
        MediaForegroundService.running = false;
        Page.calls.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FirebaseApp.clearInstancesForTest();
        ConfigCacheClient.clearInstancesForTest();
        ConfigStorageClient.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.torridor.sasapp.firebaseinitprovider");
    }

    /** Launches MainActivity with the intent and lets its remote config task finish. */
    public static MainActivity launch(Intent intent) {
        AppConfig.host = null;
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        pump(() -> AppConfig.host != null);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    public static ActivityController<MainActivity> controller;

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void start() throws Exception {
        newProcess();
        WebView webView = launch(launcher()).findViewById(R.id.webview);
        System.out.println("[start] WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("[start] AnandApp bridge registered: " + shadowOf(webView).getJavascriptInterface("AnandApp"));
    }
}
