/*
 * Drives MainActivity's account and messaging paths on Robolectric and checks what reaches the
 * page: Google sign-in results, push messages, new messaging tokens, topic subscriptions and
 * analytics events. Each test starts a fresh simulated process, clears the Analytics shadow's log
 * and launches MainActivity. It then calls the JsBridge the WebView registered and reads the page
 * calls through Page.got. Analytics calls land in one static list in call order, so tests read
 * them by index. Topic operations are read from the messaging library's own SharedPreferences
 * queue.
 */
package org.torridor.sasapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.torridor.sasapp.AppStart.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Registering the shadow here swaps FirebaseAnalytics' logging for the recorder in every test of
 * the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.Analytics.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private JsBridge page;

    /** Records what reaches Firebase Analytics, whose servers can't be reached here. */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        /**
         * Static, so every FirebaseAnalytics instance writes here. Each entry is the name, then
         * either a Bundle (logEvent) or a String (setUserProperty).
         */
        static final List<Object[]> logged = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            logged.add(new Object[] {name, params});
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            logged.add(new Object[] {name, value});
        }
    }

    @Before
    public void start() throws Exception {
        // The reset must come before the launch so the singletons are rebuilt for this activity.
        // The log is cleared afterwards, so index 0 in job24 is that test's first call.
        newProcess();
        Analytics.logged.clear();
        a = launch(launcher());
        page = Page.bridge(a);
    }

    /** Firebase messaging's queue of topic operations, kept until its server takes them. */
    private String topics() {
        // Returns "" when the library has queued nothing yet. Each queued operation is appended
        // with a trailing comma.
        return app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
    }

    private Bundle lastEvent() {
        // Only valid right after a logEvent; after setUserProperty the last entry's second element
        // is a String and the cast fails.
        return (Bundle) Analytics.logged.get(Analytics.logged.size() - 1)[1];
    }

    @Test
    public void job22_googleSignInHandsTheIdTokenToThePage() throws Exception {
        page.loadGoogleSignin();
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // A cancelled result first: the app logs under tag G a message starting
        // "signInResult:failed code=" and sends nothing to the page.
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("G").get(0).msg.startsWith("signInResult:failed code="));
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"id.token\",\"expirationTime\":9999999999,\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o\"}");
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        ShadowLooper.idleMainLooper();
        // Idling runs the posted page call, which carries the account's id token, here "id.token".
        assertEquals(List.of("googleUserSignedIn('id.token')"), Page.got("googleUserSignedIn"));
        // Sign-out needs a stored account to remove; afterwards the library reports no last
        // signed-in account.
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        page.gSignout();
        ShadowLooper.idleMainLooper();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    private Intent push(Bundle message) {
        // Runs the service's handler directly. It returns the activity it started, or null when
        // none was started.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(message));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void job23_pushOpensTheAppWithItsExtras() {
        Bundle data = new Bundle();
        data.putString("pageName", "news");
        // A data-only message with pageName "news" starts MainActivity. Handing that intent to
        // onNewIntent yields changePage('news').
        Intent started = push(data);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        a.onNewIntent(started);
        Bundle note = new Bundle();
        note.putString("gcm.n.e", "1");
        note.putString("gcm.n.body", "Sale!");
        note.putString("pageName", "sale");
        // gcm.n.body makes this a notification message; the started intent carries the body as
        // notificationBody.
        started = push(note);
        assertEquals("Sale!", started.getStringExtra("notificationBody"));
        a.onNewIntent(started);
        ShadowLooper.idleMainLooper();
        // The sale page is held back at first, since only the news change is on record. The switch
        // to sale comes after OK is tapped on the shown message.
        assertEquals(List.of("changePage('news')"), Page.got("changePage"));
        Page.shown(a.contentView, "OK").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("changePage('news')", "changePage('sale')"), Page.got("changePage"));
        // An empty message starts no activity.
        assertNull(push(new Bundle()));
    }

    @Test
    public void job23_newTokenIsStoredSubscribedAndHandedToThePage() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("t1");
        // Waits up to ten seconds for the token to be subscribed to the topics all and
        // all_android.
        pump(() -> topics().equals("S!all,S!all_android,"));
        assertEquals("S!all,S!all_android,", topics());
        page.initialize();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String id = android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Page call format: addAppToken("android", <ANDROID_ID>, <token>). The page gets the token
        // once it calls initialize and a second of looper time has passed.
        assertEquals(List.of("addAppToken(\"android\", \"" + id + "\", \"t1\")"), Page.got("addAppToken"));
        preferences.PreferenceStore prefs = new preferences.PreferenceStore(app);
        // After the handoff the sync flag reads false. The default true shows it was written, not
        // left unset.
        assertFalse(prefs.getBoolean(app.getString(R.string.app_token_sync_needed), true));
        service.onNewToken("t1");
        // The same token again leaves the flag false; a different one, t2, is stored and sets it
        // back to true.
        assertFalse(prefs.getBoolean(app.getString(R.string.app_token_sync_needed), true));
        service.onNewToken("t2");
        assertEquals("t2", prefs.getString(app.getString(R.string.app_token), null));
        assertTrue(prefs.getBoolean(app.getString(R.string.app_token_sync_needed), false));
    }

    @Test
    public void job24_topicsAndAnalytics() {
        page.subscribeToTopic("news");
        page.unsubscribeFromTopic("old");
        pump(() -> topics().endsWith("S!news,U!old,"));
        assertTrue(topics().endsWith("S!news,U!old,"));
        // The JSON keys item, n and price become typed Bundle entries ("a", 2, 1.5). The boolean
        // ok is not carried over, leaving three keys.
        page.logEvent("buy", "{\"item\":\"a\",\"n\":2,\"price\":1.5,\"ok\":true}");
        assertEquals("buy", Analytics.logged.get(0)[0]);
        assertEquals("a", lastEvent().getString("item"));
        assertEquals(2, lastEvent().getInt("n"));
        assertEquals(1.5, lastEvent().getDouble("price"), 0);
        assertEquals(3, lastEvent().size());
        // Unparsable JSON still logs the event, with an empty Bundle.
        page.logEvent("bad", "{not json");
        assertTrue(lastEvent().isEmpty());
        page.setUserProperty("plan", "gold");
        // Index 2: after the buy and bad events, the user property is the third recorded call.
        assertArrayEquals(new Object[] {"plan", "gold"}, Analytics.logged.get(2));
        // A console error on the page becomes a WebViewErrorLog event with the message and line
        // number, here "boom" and 7.
        shadowOf((WebView) a.findViewById(R.id.webview)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("WebViewErrorLog", Analytics.logged.get(3)[0]);
        assertEquals("boom", lastEvent().getString("Message"));
        assertEquals(7, lastEvent().getInt("LineNo"));
    }
}
