/*
 * Pulls settings from Firebase Remote Config into the static AppConfig fields and acts on them
 * against the attached MainActivity. attach stores the activity and its application context, then
 * fetchConfig either fetches and activates server values or activates what is already stored. The
 * completion handler copies values with loadRemoteConfig and runs handleRemoteFlags, which may
 * clear WebView cache or app data, show update prompts and messages, and decides whether access is
 * blocked. attach must run first, since the dialogs, snackbars, listeners and intents read
 * activity or context.
 */
package app.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.torridor.sasapp.MainActivity;
import org.torridor.sasapp.R;
import org.torridor.sasapp.WebViewHost;

public class AppUpdateManager {

    /**
     * Created lazily by getInstance; the one instance holds the Remote Config handle and the
     * currently attached activity.
     */
    private static AppUpdateManager instance;

    private final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    private MainActivity activity;
    private Context context;

    /**
     * Settings and defaults are applied asynchronously; with a 10-second minimum fetch interval,
     * fetches closer together than that are served from cached values, and keys missing on the
     * server fall back to the XML defaults.
     */
    private AppUpdateManager() {
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Creates the instance on first call, so the config settings above are applied only once per
     * process.
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }

        return instance;
    }

    /**
     * Starts from the remote blockAppAccess flag and ORs in each step that demands blocking; for
     * example upgradeLevel "Immediate" with blockAppAccess false returns true, while "Flexible"
     * alone returns false.
     */
    private boolean handleRemoteFlags() {
        boolean blockAccess = AppConfig.blockAppAccess;

        if (AppConfig.clearWebViewCache != null && AppConfig.clearWebViewCache.length() > 0) {
            WebViewHost webView = WebViewHost.getInstance();
            // The value "all" in any letter case asks for a full clear (true); any other non-empty
            // value passes false. Emptying the field once cleared stops later passes from clearing
            // again until the config is reloaded.
            boolean cleared = webView.clearAllCache2(AppConfig.clearWebViewCache.equalsIgnoreCase("all"));
            if (cleared) {
                AppConfig.clearWebViewCache = "";
            }
        }

        if (AppConfig.clearAppData) {
            // The flag is reset before prompting so another pass over the same loaded values does
            // not prompt twice; access is blocked either way.
            AppConfig.clearAppData = false;
            promptClearAppData();
            blockAccess = true;
        }

        if (AppConfig.upgradeLevel != null && AppConfig.upgradeLevel.length() > 0) {
            blockAccess |= promptUpdate();
        }

        blockAccess |= showMessages();

        return blockAccess;
    }

    /**
     * Returns true only for "Immediate" in any case, whose dialog button opens the store;
     * "Flexible" shows an indefinite snackbar with an UPDATE action and does not block; any other
     * value does nothing.
     */
    private boolean promptUpdate() {
        if (AppConfig.upgradeLevel.equalsIgnoreCase("Immediate")) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.immediateUpdateTitle)
                    .setMessage(R.string.immediateUpdateMsg)
                    .setPositiveButton("UPDATE", this::onUpdateDialogClick);

            builder.create().show();
            return true;
        }

        if (AppConfig.upgradeLevel.equalsIgnoreCase("Flexible")) {
            ShareAndDownloadHelper.getInstance().showSnackbarWithAction(activity.contentView, context.getString(R.string.flexibleUpdateMsg), BaseTransientBottomBar.LENGTH_INDEFINITE, "UPDATE", this::onFlexibleUpdateClick);
        }

        return false;
    }

    /**
     * The snackbar and the alert are independent, so both can appear at once; the OK action of
     * each restarts the app only when forceRestartApp is set. The returned blockAppAccess is
     * already counted by the caller.
     */
    private boolean showMessages() {
        if (AppConfig.snackMsg != null && AppConfig.snackMsg.length() > 0) {
            // Anchors on the splash view while it is in the layout, otherwise on the main content
            // view.
            View v = activity.findViewById(R.id.splash);
            if (v == null) {
                v = activity.contentView;
            }

            ShareAndDownloadHelper.getInstance().showSnackbarWithAction(v, AppConfig.snackMsg, BaseTransientBottomBar.LENGTH_INDEFINITE, "OK", this::onSnackAction);
        }

        if (AppConfig.alertMsg != null && AppConfig.alertMsg.length() > 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle("Important Message");
            builder.setMessage(AppConfig.alertMsg)
                    .setPositiveButton("OK", this::onAlertOk);

            builder.create().show();
        }

        return AppConfig.blockAppAccess;
    }

    private void restartIfForced() {
        if (AppConfig.forceRestartApp) {
            restartApp();
        }
    }

    /**
     * The task result is true when fetchAndActivate activated newly fetched values; only then are
     * the message and action keys loaded too (forUpdate false), otherwise just the core keys.
     * Success reports the block decision to onCompleteWebView; failure calls only onCompleteOther,
     * with null.
     */
    private void onServerFetchComplete(ResultCallback onCompleteWebView, ResultCallback onCompleteOther, Task<Boolean> task) {
        if (task.isSuccessful()) {
            loadRemoteConfig(!task.getResult());
            boolean blockAccess = handleRemoteFlags();
            if (onCompleteWebView != null) {
                onCompleteWebView.onDone(blockAccess);
            }
        } else if (onCompleteOther != null) {
            onCompleteOther.onDone(null);
        }
    }

    /**
     * The local path always loads only the core keys, so message, cache-clear and restart fields
     * are not reloaded here.
     */
    private void onLocalFetchComplete(ResultCallback onCompleteWebView, ResultCallback onCompleteOther, Task<Boolean> task) {
        if (task.isSuccessful()) {
            loadRemoteConfig(true);
            boolean blockAccess = handleRemoteFlags();
            if (onCompleteWebView != null) {
                onCompleteWebView.onDone(blockAccess);
            }
        } else if (onCompleteOther != null) {
            onCompleteOther.onDone(null);
        }
    }

    /**
     * clearApplicationUserData erases this app's data and kills its process, so nothing after it
     * can be relied on to run.
     */
    private void clearAppData(DialogInterface dialog, int which) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }

    private void onUpdateDialogClick(DialogInterface dialog, int which) {
        openPlayStore();
    }

    private void onFlexibleUpdateClick(Object snackbar) {
        openPlayStore();
    }

    private void onSnackAction(Object snackbar) {
        restartIfForced();
    }

    private void onAlertOk(DialogInterface dialog, int which) {
        restartIfForced();
    }

    private void openPlayStore() {
        final String packageName = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");

        // store page stays out of the history and opens in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no store app, the store page opens in the browser
            activity.startActivity(intent.setPackage(null));
        }
    }

    /**
     * Schedules a relaunch of MainActivity and then ends the process; the alarm is set first
     * because nothing in this process runs after exit.
     */
    private void restartApp() {
        Intent intent = new Intent(context, MainActivity.class);

        // FLAG_IMMUTABLE exists from API 23, so it is added only there; FLAG_CANCEL_CURRENT below
        // drops any earlier pending intent with the same request code.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1248, intent, flags | PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm relaunches MainActivity five seconds after this process exits; RTC does not
        // wake a sleeping device.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent);

        System.exit(0);
    }

    /**
     * Overwrites AppConfig from the active config; getString yields an empty string for keys with
     * no value and no default. With forUpdate true only the first seven keys are copied, leaving
     * messages and action flags as they were.
     */
    private void loadRemoteConfig(boolean forUpdate) {
        AppConfig.host = remoteConfig.getString("host");
        AppConfig.hostUrl = remoteConfig.getString("hostUrl");
        AppConfig.donationHost = remoteConfig.getString("donationHost");
        AppConfig.upgradeLevel = remoteConfig.getString("upgradeLevel");
        AppConfig.webAppBuildVersion = remoteConfig.getString("webAppBuildVersion");
        AppConfig.appMode = remoteConfig.getString("appMode");
        AppConfig.blockAppAccess = remoteConfig.getBoolean("blockAppAccess");

        if (forUpdate) {
            return;
        }

        AppConfig.snackMsg = remoteConfig.getString("snackMsg");
        AppConfig.alertMsg = remoteConfig.getString("alertMsg");
        AppConfig.clearWebViewCache = remoteConfig.getString("clearWebViewCache");
        AppConfig.clearAppData = remoteConfig.getBoolean("clearAppData");
        AppConfig.forceClear = remoteConfig.getBoolean("forceClear");
        AppConfig.forceRestartApp = remoteConfig.getBoolean("forceRestartApp");
    }

    /**
     * fromServer is read from the values active before this fetch, which on a first start are the
     * XML defaults. Listeners are scoped to the activity, so they are dropped if it stops before
     * the task finishes.
     */
    public void fetchConfig(ResultCallback onCompleteWebView, ResultCallback onCompleteOther) {
        if (remoteConfig.getBoolean("fromServer")) {
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity, t -> onServerFetchComplete(onCompleteWebView, onCompleteOther, t));

            // fetch() stores values without activating them; they take effect at a later
            // activate(), such as the local branch's.
            remoteConfig.fetch();
        } else {
            remoteConfig.activate()
                    .addOnCompleteListener(activity, t -> onLocalFetchComplete(onCompleteWebView, onCompleteOther, t));
        }
    }

    /**
     * With forceClear set, data is wiped at once without asking; otherwise a dialog asks and its
     * OK button clears.
     */
    public void promptClearAppData() {
        if (AppConfig.forceClear) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();

            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.clearAppDataTitle)
                .setMessage(R.string.clearAppDataMsg)
                .setPositiveButton("OK", this::clearAppData);

        builder.create().show();
    }

    public void attach(MainActivity activity, ResultCallback onCompleteWebView, ResultCallback onCompleteOther) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        fetchConfig(onCompleteWebView, onCompleteOther);
    }
}
