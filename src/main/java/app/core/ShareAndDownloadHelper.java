/*
 * Gathers app-wide helpers behind one lazily created instance: notification channels, snackbars, a
 * hidden tap gesture that offers to share the installation id, string preferences, DownloadManager
 * downloads into the app documents folder that open PDFs when done, and handing the Firebase
 * Messaging token to the web page. getOrCreate must run before getInstance returns anything but
 * null. Downloaded files and token state live outside the object, in the documents folder and a
 * PreferenceStore. The current snackbar, the pending download receiver and the tap counters live
 * in the instance. When no token is stored, syncAppToken fetches one and re-enters itself through
 * onTokenFetched once it is saved.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;

import org.torridor.sasapp.R;
import org.torridor.sasapp.WebViewHost;

import preferences.PreferenceStore;

public class ShareAndDownloadHelper {

    // -------- Singleton --------
    private static ShareAndDownloadHelper instance;
    /**
     * The context from the first getOrCreate call. Activities are started from it with
     * FLAG_ACTIVITY_NEW_TASK, so it need not be an Activity.
     */
    private final Context context;

    // -------- UI common --------
    private Snackbar snackbar;

    // -------- Download receiver --------
    private BroadcastReceiver downloadReceiver = null;

    // -------- Share tap state --------
    private int shareTapCount = 0;
    /**
     * Time of the first tap in the current run, not of the latest tap. It is reset to 0 when the
     * gesture fires.
     */
    private long lastTapTime = 0;

    private ShareAndDownloadHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null until getOrCreate has run once.
     */
    public static ShareAndDownloadHelper getInstance() {
        return instance;
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static ShareAndDownloadHelper getOrCreate(Context context) {
        if (instance == null) {
            instance = new ShareAndDownloadHelper(context);
        }
        return instance;
    }

    // ================= NOTIFICATIONS =================

    public void createNotificationChannels() {
        // Notification channels exist only from API 26, so older versions skip this entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);

            // Default
            CharSequence name = context.getString(R.string.default_notification_channel_name);
            String description = context.getString(R.string.default_notification_channel_desc);
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    name,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(description);
            // High importance for the default channel, which lets its notifications make sound and
            // pop up.
            manager.createNotificationChannel(channel);

            // Media
            name = context.getString(R.string.media_notification_channel_name);
            description = context.getString(R.string.media_notification_channel_desc);
            channel = new NotificationChannel(
                    context.getString(R.string.media_notification_channel_id),
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(description);
            // Low importance for the media channel, which shows its notifications without sound.
            manager.createNotificationChannel(channel);
        }
    }

    // ================= SNACKBAR / TOAST =================

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public void showSnackbar(View view, String text, int duration) {
        // Only the newest snackbar is kept, so dismissSnackbar affects that one alone.
        snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
    }

    public void showSnackbarWithAction(
            View view,
            String text,
            int duration,
            String actionText,
            ResultCallback onAction
    ) {
        snackbar = Snackbar.make(view, text, duration)
                .setAction(actionText, view1 -> onSnackbarAction(onAction, view1));

        snackbar.show();
    }

    private void onSnackbarAction(ResultCallback onAction, View view) {
        // Dismisses first, then runs the callback with a null argument.
        snackbar.dismiss();
        if (onAction != null) {
            onAction.onDone(null);
        }
    }

    // ================= SHARE GESTURE =================

    /**
     * Attaches a gesture: 7 taps within 5 seconds of the first tap show the AppId with a share action
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachShareGesture(View targetView) {
        targetView.setOnTouchListener(this::onShareTouch);
    }
    private boolean onShareTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();

            // Counts taps within 5 000 ms of the run's first tap. That tap sets the count to 1 and
            // six more reach 7, so seven taps fit in any window of up to 5 s. A tap after 5 s
            // starts a new run.
            if (lastTapTime != 0 && currentTime - lastTapTime <= 5_000) {
                if (++shareTapCount >= 7) {
                    shareTapCount = 0;
                    lastTapTime = 0;

                    String text = "AppId: " + DeviceInfo.getInstallationId(context);

                    // A duration of 0 equals Snackbar.LENGTH_LONG.
                    showSnackbarWithAction(
                            view,
                            text,
                            0,
                            "Share",
                            _onAction -> shareText(text, _onAction)
                    );
                }
            } else {
                shareTapCount = 1;
                lastTapTime = currentTime;
            }
        }
        // Returns false so the view's own touch handling still runs.
        return false;
    }

    private void shareText(String text, Object _onAction) {
        // The callback argument is ignored; only the text is shared, through a chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AppId");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(
                Intent.createChooser(sendIntent, context.getString(R.string.share))
        );
    }

    // ================= STORAGE =================

    public String getStoredString(String key) {
        PreferenceStore pref = new PreferenceStore(context);
        // Returns null when the key is absent.
        return pref.getString(key, null);
    }

    public void putStoredString(String key, String value) {
        new PreferenceStore(context).edit().putString(key, value);
    }

    public void removeStoredString(String key) {
        new PreferenceStore(context).edit().remove(key);
    }

    // ================= DOWNLOAD =================

    /**
     * Downloads a file into the app's documents folder using DownloadManager,
     * unless it already exists there, and opens it on completion if it is a PDF
     */
    public void downloadFile(String url, String fileName) {
        // Try opening existing local file first
        if (openDownloadedPdf(fileName)) {
            // Any existing file ends the call early, but only PDFs get opened. The same early
            // return happens for other file types without opening anything.
            return;
        }

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The system notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The destination is the app's Documents folder, the same one openDownloadedPdf looks in.
        request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOCUMENTS,
                fileName
        );

        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Register a completion receiver
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(
                        ShareAndDownloadHelper.this.context,
                        "Download Complete for "+fileName,
                        Toast.LENGTH_LONG
                ).show();

                openDownloadedPdf(fileName);

                try {
                    // The receiver unregisters itself after the first completion broadcast it
                    // gets. A failed unregister is swallowed.
                    if (downloadReceiver != null) {
                        ShareAndDownloadHelper.this.context.unregisterReceiver(this);
                    }
                } catch (Exception _ignored) { }

                // Cleared only if no later downloadFile call has replaced the field with a newer
                // receiver.
                if (downloadReceiver == this) downloadReceiver = null;
            }
        };

        // Registered before enqueue, so a fast completion is not missed.
        context.registerReceiver(
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );

        manager.enqueue(request);

        Toast.makeText(
                context,
                "Downloading " + fileName,
                Toast.LENGTH_LONG
        ).show();
    }

    private boolean openDownloadedPdf(String fileName) {
        File file = resolveInside(
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                fileName
        );

        // When external storage is not mounted, returns false, and downloadFile then starts a
        // download.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        if (!file.exists()) {
            return false;
        }

        if(fileName.endsWith(".pdf")) {
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            // A FileProvider content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the viewing app
            // read the private file.
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getString(R.string.file_provider_authority),
                    file
            );

            pdfIntent.setDataAndType(fileUri, "application/pdf");
            pdfIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION
            );

            Intent chooser = Intent.createChooser(pdfIntent, "Open File");
            // NEW_TASK is needed because the context may not be an Activity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(chooser);
            } catch (ActivityNotFoundException _ignored) {
                // No installed app handles PDF, so the install_pdf message is shown instead.
                Toast.makeText(context,context.getString(R.string.install_pdf), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    private static File resolveInside(File base, String fileName) {
        // Same check as MediaPlayerManager.resolveInside: "../x.pdf" resolves outside the
        // documents folder and throws IllegalArgumentException.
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

    // ================= FCM =================

    /**
     * Fetches the FCM token if it is not stored yet and hands the stored
     * token to the web script when a sync is forced or needed.
     */
    public void syncAppToken(Boolean force) {
        // Step 1 returns right away, and the fetch's listener re-enters this method once a token
        // is stored.
        PreferenceStore pref = new PreferenceStore(context);

        String tokenKey = context.getString(R.string.app_token);
        String token = pref.getString(tokenKey, null);

        // 1) Fetch token if not available
        if (token == null) {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(task -> onTokenFetched(pref, tokenKey, task, force));
            return;
        }

        // 2) Hand the token to the web script when required
        String syncKey = context.getString(R.string.app_token_sync_needed);
        // Defaults to true, so the first call after a token is stored always hands it over.
        Boolean syncNeeded = pref.getBoolean(syncKey, true);

        if (force || syncNeeded) {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // The Android id and token are placed inside double quotes in a JavaScript call run by
            // the web host.
            WebViewHost.getInstance()
                    .evaluateScript(
                            "addAppToken(\"android\", \"" + androidId + "\", \"" + token + "\")"
                    );

            // Clearing the flag stops later non-forced calls from sending the token again.
            pref.edit()
                    .putBoolean(syncKey, false);
        }
    }

    // Hands the token over once the fetch has stored it; a failed fetch leaves the sync for later
    private void onTokenFetched(PreferenceStore pref, String tokenKey, Task<String> task, Boolean force) {
        // The re-entered syncAppToken sees the stored token and goes straight to step 2. When
        // nothing was stored, there is no re-entry and so no loop.
        saveTokenResult(pref, tokenKey, task);
        if (pref.getString(tokenKey, null) != null) {
            syncAppToken(force);
        }
    }

    private static void saveTokenResult(
            PreferenceStore pref,
            String tokenKey,
            Task<String> task
    ) {
        // A failed fetch stores nothing, so the next syncAppToken call fetches again.
        if (!task.isSuccessful()) return;

        String token = task.getResult();
        if (token != null) {
            pref.edit()
                    .putString(tokenKey, token);
        }
    }
}
