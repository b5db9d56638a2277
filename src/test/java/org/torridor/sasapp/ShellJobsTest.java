/*
 * Checks MainActivity's shell on Robolectric: what a launch loads, how remote config values steer
 * the start, how links and intents reach the page, and what the JsBridge calls do. Every test
 * begins with newProcess, so the singletons and AppConfig start empty. MainActivity is then
 * launched through AppStart.launch, which waits until the config task sets AppConfig.host. Some
 * tests set AppConfig fields before launching. relaunchWith instead sets Remote Config defaults
 * and launches again in the same process. Results are read from the WebView shadow, the Page call
 * log, dialogs, toasts, started intents and system service shadows.
 */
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
import app.core.ShareAndDownloadHelper;

/**
 * Robolectric runs Android in simulation, so the dialogs, the WebView and the system services are
 * shadows whose state the tests inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // No launch here, because several tests set AppConfig fields or pass their own intent
        // before launching.
        newProcess();
    }

    private Intent next() {
        // Each call removes one entry from the Application's queue of started activities and
        // returns null once it is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Relaunches in the same process with these remote config values. */
    private MainActivity relaunchWith(Map<String, Object> config) {
        // The first launch lets the config task run once. The new defaults are then set and
        // awaited, for up to ten seconds, before the second launch, whose config task sees them.
        launch(launcher());
        pump(FirebaseRemoteConfig.getInstance().setDefaultsAsync(config)::isComplete);
        return launch(launcher());
    }

    @Test
    public void job1_launchLoadsTheSiteWithTheBridge() {
        MainActivity a = launch(launcher());
        // With no extra the launch loads the site root, and the bridge is registered under the
        // name Page.bridge looks up.
        assertEquals("https://app.site.example", Page.url(a));
        assertNotNull(Page.bridge(a));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("media"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        // Pages loaded from file URLs may not read other files or other origins.
        assertFalse(((WebView) a.findViewById(R.id.webview)).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(((WebView) a.findViewById(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());
        // A url extra on the site's host is loaded as given. One on another host falls back to the
        // site root.
        assertEquals("https://app.site.example/x", Page.url(launch(launcher().putExtra("url", "https://app.site.example/x"))));
        assertEquals("https://app.site.example", Page.url(launch(launcher().putExtra("url", "https://other.example/x"))));
    }

    @Test
    public void job2_immediateUpdateBlocksTheStartAndOpensTheStore() {
        // An Immediate upgrade level stops the start before any page loads and shows a dialog.
        MainActivity a = relaunchWith(Map.of("host", "app.site.example", "upgradeLevel", "Immediate"));
        assertNull(Page.url(a));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets work posted by the click run before the started activity is read. The store
        // intent targets the store package and the app's own details page.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=org.torridor.sasapp", store.getDataString());
    }

    @Test
    public void job2_flexibleUpdateShowsASnackbarAndStarts() {
        // A Flexible level still loads the site. The update offer is a snackbar whose UPDATE
        // action opens the store.
        MainActivity a = relaunchWith(Map.of("host", "app.site.example", "hostUrl", "https://app.site.example", "upgradeLevel", "Flexible"));
        assertEquals("https://app.site.example", Page.url(a));
        Page.shown(a.contentView, "UPDATE").performClick();
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getPackage());
    }

    @Test
    public void job2_messagesAndBlockedAccess() {
        // Values set before launch are shown at once: the snack message in the content view, the
        // alert in a dialog's own window.
        AppConfig.snackMsg = "Hello";
        AppConfig.alertMsg = "Read this";
        MainActivity a = launch(launcher());
        assertNotNull(Page.shown(a.contentView, "Hello"));
        assertNotNull(Page.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Read this"));
        // blockAppAccess true keeps the page from loading at all.
        assertNull(Page.url(relaunchWith(Map.of("host", "app.site.example", "blockAppAccess", true))));
    }

    @Test
    public void job2_cacheClearedNowOrWhenTheWebViewAttaches() {
        // "ALL" clears the WebView's cache and calls clearAllCache('1') on the page. The field is
        // then reset to "" so the next launch does not repeat it.
        AppConfig.clearWebViewCache = "ALL";
        MainActivity a = launch(launcher());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webview)).wasClearCacheCalled());
        assertEquals("clearAllCache('1')", Page.got("clearAllCache").get(0));
        assertEquals("", AppConfig.clearWebViewCache);
        // Any other non-empty value, here "yes", produces clearAllCache('0') instead.
        AppConfig.clearWebViewCache = "yes";
        launch(launcher());
        assertEquals("[clearAllCache('1'), clearAllCache('0')]", Page.got("clearAllCache").toString());
    }

    @Test
    public void job2_clearAppDataPrompts() {
        // Without forceClear, data is only cleared after the dialog's positive button, and the
        // page never loads meanwhile.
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
        // With forceClear as well, no dialog appears and the data is cleared during launch.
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
        // App exit is turned into a SecurityException so the simulated exit does not end the test
        // run. Every other permission check is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Running the click's posted work reaches the exit, which must throw.
            assertThrows(SecurityException.class, ShadowLooper::idleMainLooper);
        } finally {
            // Removed in finally so later tests run without the exit trap.
            System.setSecurityManager(null);
        }
        // Before exiting, the app schedules an alarm whose PendingIntent starts MainActivity
        // again.
        android.app.PendingIntent restart = shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals(MainActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void job2_failedConfigTaskShowsTheSyncError() {
        // With only this default set, the second launch's config task ends in the sync error
        // message on screen. The pump waits up to ten seconds for it.
        MainActivity a = relaunchWith(Map.of("fromServer", true));
        pump(() -> Page.shown(a.contentView, a.getString(R.string.appSyncErrorMsg)) != null);
        assertNotNull(Page.shown(a.contentView, a.getString(R.string.appSyncErrorMsg)));
    }

    @Test
    public void job3_initializeHidesSplashAndHandsTheToken() {
        MainActivity a = launch(launcher());
        // After initialize and one second of looper time, the progress bar is gone and the splash
        // view is removed from the hierarchy.
        Page.bridge(a).initialize("home");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertNull(a.findViewById(R.id.splash));
        preferences.PreferenceStore prefs = new preferences.PreferenceStore(app);
        // No token is stored yet, so nothing is handed over and the sync flag stays unset or true.
        assertEquals(0, Page.got("addAppToken(").size());
        assertTrue(prefs.getBoolean(a.getString(R.string.app_token_sync_needed), true));
        // Once a token is in the preferences, syncAppToken passes it to the page with "android" as
        // the first argument.
        prefs.edit().putString(a.getString(R.string.app_token), "t0");
        ShareAndDownloadHelper.getInstance().syncAppToken(false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Page.got("addAppToken(\"android\"").size());
        assertTrue(Page.got("addAppToken(").get(0).endsWith("\"t0\")"));
    }

    @Test
    public void job4_linksAndIntents() {
        // A sasapp link on the site's host opens the same path over https.
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sasapp://app.site.example/a")));
        assertEquals("https://app.site.example/a", Page.url(a));
        // A link on site.example without the app subdomain is mapped onto app.site.example.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/b")));
        assertEquals("https://app.site.example/b", Page.url(a));
        // Links to other hosts, by either scheme, are ignored and the WebView stays on /b.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notsite.example/c")));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sasapp://notsite.example/c")));
        assertEquals("https://app.site.example/b", Page.url(a));
        // The payload is quoted for the page: it's\ plus a newline becomes 'it\'s\\\n', escaping
        // the quote, the backslash and the newline.
        a.onNewIntent(new Intent().putExtra("actionType", "open").putExtra("actionPayload", "it's\\\n"));
        a.onNewIntent(new Intent().putExtra("pageName", "news"));
        // A url extra on the site becomes changePage with the path stripped of its slash, here
        // 'deals'. These three calls only reach the page once the looper runs.
        a.onNewIntent(new Intent().putExtra("url", "https://app.site.example/deals"));
        ShadowLooper.idleMainLooper();
        assertEquals("[action('open','it\\'s\\\\\\n'), changePage('news'), changePage('deals')]", Page.got("").subList(0, 3).toString());
        Page.bridge(a).initialize("home");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After initialize, a link on the mail subdomain is handed to the page whole, as
        // changePage with the full URL.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://email.mail.site.example/m")));
        ShadowLooper.idleMainLooper();
        assertEquals("changePage('https://email.mail.site.example/m')", Page.got("changePage('https").get(0));
        // A url extra on a foreign host loads nothing.
        a.onNewIntent(new Intent().putExtra("url", "https://other.example/d"));
        assertEquals("https://app.site.example/b", Page.url(a));
        // A url extra on the mail subdomain is loaded straight into the WebView.
        a.onNewIntent(new Intent().putExtra("url", "https://email.mail.site.example/f"));
        assertEquals("https://email.mail.site.example/f", Page.url(a));
        a.onNewIntent(new Intent().putExtra("url", "https://app.site.example"));
        ShadowLooper.idleMainLooper();
        // The site root maps to an empty page name. This is the fourth changePage call, after
        // news, deals and the mail link.
        assertEquals("changePage('')", Page.got("changePage('").get(3));
    }

    @Test
    public void job5_backAndResume() {
        MainActivity a = launch(launcher());
        // One pause-resume cycle after the launch yields exactly one appDidBecomeActive. Back is
        // passed to the page as goBackIfCan rather than closing the activity.
        controller.pause().resume();
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Page.got("appDidBecomeActive()").size());
        assertEquals(1, Page.got("goBackIfCan()").size());
    }

    @Test
    public void job6_sevenTapsShareTheAppId() throws Exception {
        MainActivity a = launch(launcher());
        View splash = a.findViewById(R.id.splash);
        String text = "AppId: " + Page.bridge(a).getAppInstallationId();
        // Thirteen taps with a 5.1 s sleep after the sixth. The AppId snackbar shows only after
        // the thirteenth, the seventh tap after the pause, and never before.
        for (int i = 1; i <= 13; i++) {
            splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ShadowLooper.idleMainLooper();
            if (i == 6) Thread.sleep(5100);
            assertEquals(i == 13, Page.shown(a.contentView, text) != null);
        }
        // Share opens a chooser whose wrapped intent carries the same "AppId: <id>" text.
        Page.shown(a.contentView, "Share").performClick();
        Intent chooser = next();
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job7to9_bridgeFactsStorageAndFeedback() throws Exception {
        MainActivity a = launch(launcher());
        JsBridge page = Page.bridge(a);
        String id = page.getAppInstallationId();
        // The installation id is the same on every call and matches the one in the details JSON.
        assertEquals(id, page.getAppInstallationId());
        org.json.JSONObject details = new org.json.JSONObject(page.getAppDetailesJson());
        assertEquals(id, details.getString("appInstallationId"));
        assertEquals(48, details.getInt("buildVersionCode"));
        assertEquals("Android", page.getAppEnv());
        assertTrue(page.getStorageAccessEnabled());
        assertNull(page.getCachedMediaUrl("none.mp3"));
        // Bridge storage writes to the same preferences file PreferenceStore reads, and removal
        // makes getFromAppStorage return null.
        page.putToAppStorage("theme", "dark");
        assertEquals("dark", new preferences.PreferenceStore(app).getString("theme", null));
        page.removeFromAppStorage("theme");
        assertNull(page.getFromAppStorage("theme"));
        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.showSnack("Snack");
        // The toast is recorded at once, but the snackbar only appears after the looper runs.
        ShadowLooper.idleMainLooper();
        assertNotNull(Page.shown(a.contentView, "Snack"));
        page.hideProgress();
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        page.showProgress();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void job10_clearCacheAndAppData() {
        MainActivity a = launch(launcher());
        // The bridge's cache clear has the same effect as the "ALL" config value. Its data clear
        // asks first through the same dialog.
        Page.bridge(a).clearWebViewCache();
        Page.bridge(a).clearAppData();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webview)).wasClearCacheCalled());
        assertEquals("[clearAllCache('1')]", Page.got("clearAllCache").toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }

    @Test
    public void job11_shareLinkAndImage() {
        MainActivity a = launch(launcher());
        // The shared text is the title and the URL joined by a newline, inside the chooser's
        // wrapped intent.
        Page.bridge(a).shareLink("Title", "https://app.site.example/p", null, null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title\nhttps://app.site.example/p", send.getStringExtra(Intent.EXTRA_TEXT));
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // MediaStore item 1 is backed by an in-memory stream, so the test can check that the app
        // wrote the decoded image bytes there before sharing its Uri.
        Uri stored = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(stored, jpeg);
        Page.bridge(a).shareImageDataURI("Pic", "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), 0), "");
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(jpeg.size() > 0);
    }

    @Test
    public void job12_fileChooserResultReachesThePage() {
        MainActivity a = launch(launcher());
        Uri[][] got = new Uri[1][];
        // Opening the file chooser starts its intent for result with request code 100. The
        // result's data Uri reaches the callback through the Chooser shadow's parseResult.
        shadowOf((WebView) a.findViewById(R.id.webview)).getWebChromeClient().onShowFileChooser(null, v -> got[0] = v, new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        shadowOf(a).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("content://files/1", got[0][0].toString());
    }

    @Test
    public void job13_downloadFileOpensThePdf() throws Exception {
        MainActivity a = launch(launcher());
        // downloadFile shows a toast and enqueues exactly one DownloadManager request.
        Page.bridge(a).downloadFile("https://app.site.example/f.pdf", "f.pdf");
        assertEquals("Downloading f.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app.getSystemService(android.app.DownloadManager.class)).getRequestCount());
        // The file is created in the app's Documents folder, where the download lands, before the
        // completion broadcast is sent.
        java.io.File file = new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "f.pdf");
        file.getParentFile().mkdirs();
        file.createNewFile();
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        // The app offers to open the file as application/pdf through its FileProvider content Uri.
        Intent view = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content://org.torridor.sasapp.fileprovider/documents/f.pdf", view.getDataString());
        // A WebView download of the same URL opens the same existing file.
        shadowOf((WebView) a.findViewById(R.id.webview)).getDownloadListener().onDownloadStart("https://app.site.example/f.pdf", "", "", "application/pdf", 1);
        assertEquals(view.getDataString(), ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void job14_storagePermissionBelowApi29() {
        MainActivity a = launch(launcher());
        // Below API 29 the storage permission has to be asked for before a download.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try {
            Page.bridge(a).requestStorageAccess();
            Page.bridge(a).downloadFile("https://app.site.example/g.pdf", "g.pdf");
            ShadowLooper.idleMainLooper();
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            // A denied result shows the storage failure toast. A granted one lets the pending
            // download of g.pdf go ahead.
            a.onRequestPermissionsResult(0, new String[1], new int[] {-1});
            assertEquals(a.getString(R.string.permission_storage_failure), ShadowToast.getTextOfLatestToast());
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            a.onRequestPermissionsResult(0, new String[1], new int[] {0});
        } finally {
            // Restored in finally so later tests do not run at the lowered level.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals("Downloading g.pdf", ShadowToast.getTextOfLatestToast());
    }
}
