package org.torridor.sasapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.torridor.sasapp.AppStart.*;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        newProcess();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Relaunches in the same process with these remote config values. */
    private MainActivity relaunchWith(Map<String, Object> config) {
        launch(launcher());
        pump(FirebaseRemoteConfig.getInstance().setDefaultsAsync(config)::isComplete);
        return launch(launcher());
    }

    @Test
    public void job1_launchLoadsTheSiteWithTheBridge() {
        MainActivity a = launch(launcher());
        assertEquals("https://app.site.example", Page.url(a));
        assertNotNull(Page.bridge(a));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("media"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        assertEquals("https://other.example/x", Page.url(launch(launcher().putExtra("url", "https://other.example/x"))));
    }

    @Test
    public void job2_immediateUpdateBlocksTheStartAndOpensTheStore() {
        MainActivity a = relaunchWith(Map.of("host", "app.site.example", "upgradeLevel", "Immediate"));
        assertNull(Page.url(a));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=org.torridor.sasapp", store.getDataString());
    }

    @Test
    public void job2_flexibleUpdateShowsASnackbarAndStarts() {
        MainActivity a = relaunchWith(Map.of("host", "app.site.example", "hostUrl", "https://app.site.example", "upgradeLevel", "Flexible"));
        assertEquals("https://app.site.example", Page.url(a));
        Page.shown(a.contentView, "UPDATE").performClick();
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getPackage());
    }

    @Test
    public void job2_messagesAndBlockedAccess() {
        AppConfig.snackMsg = "Hello";
        AppConfig.alertMsg = "Read this";
        MainActivity a = launch(launcher());
        assertNotNull(Page.shown(a.contentView, "Hello"));
        assertNotNull(Page.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Read this"));
        assertNull(Page.url(relaunchWith(Map.of("host", "app.site.example", "blockAppAccess", true))));
    }

    @Test
    public void job2_cacheClearWaitsForTheWebView() {
        AppConfig.clearWebViewCache = "ALL";
        MainActivity a = launch(launcher());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webview)).wasClearCacheCalled());
        assertEquals("clearAllCache('1')", Page.got("clearAllCache").get(0));
        assertEquals("", AppConfig.clearWebViewCache);
    }

    @Test
    public void job2_clearAppDataPrompts() {
        AppConfig.clearAppData = true;
        MainActivity a = launch(launcher());
        assertNull(Page.url(a));
        ActivityManager am = app.getSystemService(ActivityManager.class);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void job2_forceClearClearsAtOnce() {
        AppConfig.clearAppData = AppConfig.forceClear = true;
        assertNull(Page.url(launch(launcher())));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }

    @Test
    public void job2_forceRestartAfterTheAlert() {
        AppConfig.alertMsg = "Restarting";
        AppConfig.forceRestartApp = true;
        launch(launcher());
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertThrows(SecurityException.class, ShadowLooper::idleMainLooper);
        } finally {
            System.setSecurityManager(null);
        }
        android.app.PendingIntent restart = shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals(MainActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void job2_failedConfigTaskShowsTheSyncError() {
        MainActivity first = launch(launcher());
        pump(FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("fromServer", true))::isComplete);
        MainActivity a = launch(launcher());
        pump(() -> Page.shown(a.contentView, a.getString(R.string.appSyncErrorMsg)) != null);
        assertNotNull(Page.shown(a.contentView, a.getString(R.string.appSyncErrorMsg)));
    }

    @Test
    public void job3_initializeHidesSplashAndHandsTheToken() {
        MainActivity a = launch(launcher());
        Page.bridge(a).initialize("home");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertNull(a.findViewById(R.id.splash));
        assertEquals(1, Page.got("addAppToken(\"android\"").size());
    }

    @Test
    public void job4_linksAndIntents() {
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sasapp://app.site.example/a")));
        assertEquals("https://app.site.example/a", Page.url(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/b")));
        assertEquals("https://app.site.example/b", Page.url(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notsite.example/c")));
        assertEquals("https://app.site.example/b", Page.url(a));
        a.onNewIntent(new Intent().putExtra("actionType", "open").putExtra("actionPayload", "it's"));
        a.onNewIntent(new Intent().putExtra("pageName", "news"));
        a.onNewIntent(new Intent().putExtra("url", "https://app.site.example/deals"));
        ShadowLooper.idleMainLooper();
        assertEquals("[action('open','it\\'s'), changePage('news'), changePage('deals')]", Page.got("").subList(0, 3).toString());
        a.onNewIntent(new Intent().putExtra("notificationBody", "Sale!").putExtra("pageName", "sale"));
        ShadowLooper.idleMainLooper();
        Page.shown(a.contentView, "OK").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("changePage('sale')", Page.got("changePage('sale").get(0));
        Page.bridge(a).initialize("home");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://email.mail.site.example/m")));
        ShadowLooper.idleMainLooper();
        assertEquals("changePage('https://email.mail.site.example/m')", Page.got("changePage('https").get(0));
    }

    @Test
    public void job5_backAndResume() {
        MainActivity a = launch(launcher());
        controller.pause().resume();
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Page.got("appDidBecomeActive()").size());
        assertEquals(1, Page.got("goBackIfCan()").size());
    }

    @Test
    public void job6_sevenTapsShareTheAppId() {
        MainActivity a = launch(launcher());
        View splash = a.findViewById(R.id.splash);
        for (int i = 0; i < 7; i++) {
            splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        String text = "AppId: " + Page.bridge(a).getAppInstallationId();
        assertNotNull(Page.shown(a.contentView, text));
        Page.shown(a.contentView, "Share").performClick();
        Intent chooser = next();
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job7to9_bridgeFactsStorageAndFeedback() throws Exception {
        MainActivity a = launch(launcher());
        JsBridge page = Page.bridge(a);
        String id = page.getAppInstallationId();
        assertEquals(id, page.getAppInstallationId());
        org.json.JSONObject details = new org.json.JSONObject(page.getAppDetailesJson());
        assertEquals(id, details.getString("appInstallationId"));
        assertEquals(48, details.getInt("buildVersionCode"));
        assertEquals("Android", page.getAppEnv());
        assertTrue(page.getStorageAccessEnabled());
        assertNull(page.getCachedMediaUrl("none.mp3"));
        page.putToAppStorage("theme", "dark");
        assertEquals("dark", new preferences.PreferenceStore(app).getString("theme", null));
        page.removeFromAppStorage("theme");
        assertNull(page.getFromAppStorage("theme"));
        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.showSnack("Snack");
        ShadowLooper.idleMainLooper();
        assertNotNull(Page.shown(a.contentView, "Snack"));
        page.hideProgress();
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        page.showProgress();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
    }
}
