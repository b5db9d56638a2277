/*
 * Exposes native features to page script in a WebView: media playback and downloads, storage
 * permission, sharing, analytics events, messaging topics, key-value storage and device details.
 * Page script calls the JavascriptInterface methods on a WebView background thread, so most player
 * and view work is posted to the UI thread through activity.runOnUiThread, and the private "Now"
 * helpers then call the shared MediaPlayerManager held in player. Calls that touch storage go
 * through withStorageAccess, which runs their callback at once or hands it to the activity's
 * permission request. The player field is set by initPlayer, which the constructor posts to the UI
 * thread, and the player reports back to WebViewHost as its callback.
 */
package org.torridor.sasapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.core.AppConfig;
import app.core.AppUpdateManager;
import app.core.DeviceInfo;
import app.core.Track;
import app.core.MediaPlayerManager;
import app.core.ShareAndDownloadHelper;
import app.core.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Returned unchanged by getAppEnv so page script can tell which native host it runs in.
     */
    public static final String APP_ENV = "Android";
    private final Context context;
    /**
     * Holds the most recent Snackbar so its OK action can dismiss it; each showSnack call replaces
     * it.
     */
    private Snackbar snackbar;
    private final FirebaseAnalytics mFirebaseAnalytics;
    private final MainActivity activity;
    /**
     * Not final because it is assigned later by initPlayer on the UI thread, not in the
     * constructor.
     */
    private MediaPlayerManager player;

    /**
     * runOnUiThread runs initPlayer at once when the constructor is already on the UI thread, and
     * otherwise queues it.
     */
    JsBridge(MainActivity activity){
        context = activity.getApplicationContext();
        this.activity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        activity.runOnUiThread(this::initPlayer);
    }

    /**
     * Turns a flat JSON object into a Bundle, keeping only String, Integer and Double values;
     * booleans, nulls, nested objects and arrays are dropped. Example:
     * {"a":"x","n":3,"f":1.5,"b":true} gives a="x" (string), n=3 (int), f=1.5 (double) and no b.
     * Empty or null input gives an empty Bundle.
     */
    private Bundle parseBundle(String jsonInput) {
        if(TextUtils.isEmpty(jsonInput)) return new Bundle();
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsonInput);
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            }
            return bundle;
        } catch (JSONException e) {
            return new Bundle();
        }
    }

    private static void clearAppDataNow() {
        AppUpdateManager.getInstance().promptClearAppData();
    }

    private static void clearWebViewCacheNow() {
        WebViewHost.getInstance().clearAllCache2( true);
    }

    private void deleteCurrentFileNow() {
        player.deleteCurrentFile();
    }

    private void deleteCurrentMediaNow(Object permStatus) {
        // withStorageAccess may run this callback on the JavaScript thread, so the player call is
        // moved to the UI thread.
        activity.runOnUiThread(this::deleteCurrentFileNow);
    }

    private void deleteMediaNow(String url, String filename) {
        player.deleteDownload(url, filename);
    }

    private void deleteMediaAsync(String url, String filename, Object permStatus) {
        activity.runOnUiThread(() -> deleteMediaNow(url, filename));
    }

    private void downloadCurrentWithFlagAsync(String url, boolean directPlay, Object permStatus) {
        activity.runOnUiThread(() -> downloadCurrentWithFlagNow(url, directPlay));
    }

    private void downloadCurrentNow(String url) {
        player.downloadCurrent(url, false);
    }


    private void downloadCurrentAsync(String url, Object permStatus) {
        activity.runOnUiThread(() -> downloadCurrentNow(url));
    }


    private void downloadCurrentWithFlagNow(String url, boolean f) {
        player.downloadCurrent(url, f);
    }

    /**
     * Unlike its siblings, this calls saveFile directly on whichever thread withStorageAccess
     * invoked the callback.
     */
    private void downloadFileAsync(String url, String filename, Object permStatus) {
        activity.saveFile(url, filename);
    }

    private void downloadMediaNow(String src, String filename, String title, boolean directPlay) {
        // src is passed both as the source and as the third argument.
        player.downloadFile(src, filename, src, directPlay);
    }

    private void downloadMediaAsync(String src, String filename, String title, boolean directPlay,
                                    Object permStatus) {
        activity.runOnUiThread(() -> downloadMediaNow(src, filename, title, directPlay));
    }

    private void exportMediaNow(String src, String filename, String title) {
        // src is passed both as the source and as the third argument to downloadToMusic.
        player.downloadToMusic(src, filename, src);
    }

    private void exportMediaAsync(String src, String filename, String title, Object permStatus) {
        activity.runOnUiThread(() -> exportMediaNow(src, filename, title));
    }

    private void initPlayer(){
        player = MediaPlayerManager.getInstance(activity);
        player.setCallback(WebViewHost.getInstance());
    }

    private void setPlaylist(ArrayList<Track> playlist){
        player.playPlaylist(playlist, true);
    }

    /**
     * Each array element must have audioId, src, filename and title strings and an isFav boolean;
     * one missing or ill-typed key throws, drops the whole playlist and reports onFailure("error")
     * to the page. Example:
     * [{"audioId":"a1","src":"u","filename":"f.mp3","title":"t","isFav":false}] yields one Track.
     * Parsing happens on the calling thread; only starting playback is posted to the UI thread.
     */
    private void parsePlaylistAndPlay(String playListJson, Object s) {
        try {
            ArrayList<Track> playlist = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(playListJson);
            for(int i = 0; i < jsonArray.length(); i ++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Track mediaItem = new Track();
                mediaItem.id = jsonObject.getString("audioId");
                mediaItem.url = jsonObject.getString("src");
                mediaItem.fileName = jsonObject.getString("filename");
                mediaItem.title = jsonObject.getString("title");
                mediaItem.favorite = jsonObject.getBoolean("isFav");
                playlist.add(mediaItem);
            }
            activity.runOnUiThread(() -> setPlaylist(playlist));
        } catch(JSONException ignored){
            WebViewHost.getInstance().onFailure("error");
        }
    }

    private void playMediaNow(String src, String filename, String title, String playlistSrc,
                                        boolean shuffle, boolean download, String playlistTitle, String favUrl) {
        // src fills the first two arguments and the sixth is always true.
        player.playUrl(src, src, filename, title, download, true, playlistTitle, favUrl);
    }

    private void playMediaAsync(String src, String filename, String title, String playlistSrc,
                                final boolean shuffle, final boolean download,
                                final String playlistTitle, String favUrl, Object s) {
        activity.runOnUiThread(() -> playMediaNow(
                src, filename, title, playlistSrc, shuffle, download, playlistTitle, favUrl));
    }

    private void requestStorageAccessNow() {
        // Clears any pending file so the permission result is not tied to an earlier file, and
        // passes no callback, so nothing runs after the grant.
        activity.pendingFileUrl = null;
        activity.requestStoragePermission(null);
    }

    private void seekToTimeNow(long s) {
        player.seekTo(s);
    }

    private void setPlaybackSpeedNow(float speed) {
        player.setPlaybackSpeed(speed);
    }

    /**
     * Click handler for the snackbar's OK action; the clicked view is not used.
     */
    private void onSnackDismissed(View view) {
        snackbar.dismiss();
    }

    private void stopAndReleaseNow() {
        player.stopAndRelease();
    }

    private void togglePlayPauseNow() {
        player.togglePlayback();
    }

    private void requestStorageAccessThen(ResultCallback callback) {
        activity.pendingFileUrl = null;
        activity.requestStoragePermission(callback);
    }

    // Only acts when external storage is mounted; below API 29 without write permission, asks for it first.
    private void withStorageAccess(ResultCallback callback) {
        // Outside the mounted state the callback is never called, so the requested action silently
        // does nothing. With permission already granted, or on API 29 and above, the callback runs
        // synchronously on the caller's thread with a null status. Otherwise the callback goes to
        // requestStoragePermission, which decides whether and when it runs.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> requestStorageAccessThen(callback));
            } else {
                callback.onDone(null);
            }
        }
    }

    @JavascriptInterface
    public void clearAppData() {
        // Posted to the UI thread because the prompt is shown from the activity.
        activity.runOnUiThread(JsBridge::clearAppDataNow);
    }

    @JavascriptInterface
    public void clearWebViewCache() {
        activity.runOnUiThread(JsBridge::clearWebViewCacheNow);
    }

    @JavascriptInterface
    public void deleteCurrentMedia() {
        // Every storage-touching entry point below follows this shape: the work is wrapped in a
        // lambda that withStorageAccess runs once access is available.
        withStorageAccess((permStatus) -> deleteCurrentMediaNow(permStatus));
    }

    @JavascriptInterface
    public void deleteMedia(String urlToDelete, String fileName) {
        withStorageAccess((permStatus) -> deleteMediaAsync(urlToDelete, fileName, permStatus));
    }

    @JavascriptInterface
    public void downloadCurrentMedia(String filename) {
        withStorageAccess((permStatus) -> downloadCurrentAsync(filename, permStatus));
    }

    @JavascriptInterface
    public void downloadCurrentMedia(String filename, final boolean directPlay) {
        withStorageAccess((permStatus) -> downloadCurrentWithFlagAsync(filename, directPlay, permStatus));
    }

    @JavascriptInterface
    public void downloadFile(final String src, final String filename) {
        withStorageAccess((permStatus) -> downloadFileAsync(src, filename, permStatus));
    }

    @JavascriptInterface
    public void downloadMedia(final String src, final String filename, final String title, final boolean directPlay){
        withStorageAccess((permStatus) -> downloadMediaAsync(src, filename, title, directPlay, permStatus));
    }

    @JavascriptInterface
    public void exportMedia(final String src, final String filename, final String title){
        withStorageAccess((permStatus) -> exportMediaAsync(src, filename, title, permStatus));
    }

    @JavascriptInterface
    public void gSignout() {
        activity.runOnUiThread(activity::refreshSignIn);
    }

    /**
     * Gathers device and build identifiers into one JSON string for the page. If a put throws, the
     * keys added before it are still returned.
     */
    @JavascriptInterface
    public String getAppDetailesJson(){
        JSONObject gTestsObj = new JSONObject();
        try {
            gTestsObj.put("deviceRegisteredId", DeviceInfo.getAndroidId(context));
            gTestsObj.put("appInstallationId", DeviceInfo.getInstallationId(context));
            gTestsObj.put("deviceManufacturer", DeviceInfo.getManufacturer());
            gTestsObj.put("deviceModel", DeviceInfo.getModel());
            gTestsObj.put("buildVersionCode", DeviceInfo.getVersionCode());
            gTestsObj.put("buildVersionName", DeviceInfo.getVersionName());
            gTestsObj.put("webAppBuildVersion", AppConfig.webAppBuildVersion);
        } catch (JSONException ignored) {
        }
        return gTestsObj.toString();
    }

    @JavascriptInterface
    public String getAppEnv() {
        return APP_ENV;
    }

    @JavascriptInterface
    public String getAppInstallationId(){
        return DeviceInfo.getInstallationId(context);
    }

    @JavascriptInterface
    public double getAppVersion() {
        // A constant, not read from DeviceInfo.
        return 4.1;
    }

    @JavascriptInterface
    public int getBuildVersionCode(){
        return DeviceInfo.getVersionCode();
    }

    @JavascriptInterface
    public String getCachedMediaUrl(String fileUri) {
        java.io.File
            targetFolder = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                new java.io.File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), fileUri) : null;
        return targetFolder != null && targetFolder.exists() ? targetFolder.getAbsolutePath() : null;
    }

    @JavascriptInterface
    public String getFromAppStorage(String key){
        return ShareAndDownloadHelper.getInstance().getStoredString(key);
    }

    @JavascriptInterface
    public boolean getStorageAccessEnabled() {
        boolean enable = false;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if(Build.VERSION.SDK_INT >= 29 ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ){
                enable = true;
            }
        }
        return enable;
    }

    @JavascriptInterface
    public void hideProgress() {
        activity.runOnUiThread(activity::hideProgressBar);
    }

    @JavascriptInterface
    public void initialize() {
        // Without an argument, postAppReady receives null in place of a URL.
        activity.postAppReady(null);
    }

    @JavascriptInterface
    public void initialize(String url) {
        activity.postAppReady(url);
    }

    @JavascriptInterface
    public void loadGoogleSignin() {
        activity.runOnUiThread(activity::startSignIn);
    }

    @JavascriptInterface
    public void logEvent(String name, String params){
        // params is a JSON object string that parseBundle flattens; malformed params log the event
        // with no parameters.
        mFirebaseAnalytics.logEvent(name, parseBundle(params));
    }

    @JavascriptInterface
    public void playAllMedia(final String playListJson) {
        // The permission callback's status is passed to parsePlaylistAndPlay.
        withStorageAccess((s) -> parsePlaylistAndPlay(playListJson, s));
    }

    @JavascriptInterface
    public void playMedia(String src, final String filename, final String title, String playlistSrc,
                          boolean shuffle, final boolean download, final long startTime,
                          String playlistTitle, String favUrl) {
        withStorageAccess((s) ->
                playMediaAsync(src, filename, title, playlistSrc, shuffle, download, playlistTitle, favUrl, s)
        );
    }

    @JavascriptInterface
    public void putToAppStorage(String key, String value){
        ShareAndDownloadHelper.getInstance().putStoredString(key, value);
    }

    @JavascriptInterface
    public void removeFromAppStorage(String key){
        ShareAndDownloadHelper.getInstance().removeStoredString(key);
    }

    @JavascriptInterface
    public void requestStorageAccess() {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            activity.runOnUiThread(this::requestStorageAccessNow);
        }
    }

    @JavascriptInterface
    public void seekToTime(final long seconds) {
        // The value is passed unchanged to player.seekTo on the UI thread.
        activity.runOnUiThread(() -> seekToTimeNow(seconds));
    }

    @JavascriptInterface
    public void setPlaybackSpeed(final float speed) {
        activity.runOnUiThread(() -> setPlaybackSpeedNow(speed));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    @JavascriptInterface
    public void shareImageDataURI(String title, String imageDataUri, String description) {
        String temp = imageDataUri.substring(imageDataUri.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(temp, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, new ByteArrayOutputStream());

        String imgUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, title, null);
        Uri bmpUri = Uri.parse(imgUrl);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.setType("image/*");
        activity.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share)));
    }

    @JavascriptInterface
    public void shareLink(String title, String url, String imgUrl, String description) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        // The shared text is the title, a newline, then the URL.
        shareIntent.putExtra(Intent.EXTRA_TEXT, title +"\n"+ url);
        shareIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share)));
    }

    @JavascriptInterface
    public void showProgress() {
        activity.runOnUiThread(activity::showProgressBar);
    }

    @JavascriptInterface
    public void showSnack(String message) {
        snackbar = Snackbar.make(activity.contentView, message, Snackbar.LENGTH_LONG)
                .setAction("OK", this::onSnackDismissed);
        snackbar.show();
    }

    @JavascriptInterface
    public void showToast(String message) {
        // Uses the application context, so the toast does not depend on the activity.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void stopAndRelease() {
        activity.runOnUiThread(this::stopAndReleaseNow);
    }

    @JavascriptInterface
    public void subscribeToTopic(String name) {
        // The topic name is passed to messaging as given.
        FirebaseMessaging.getInstance().subscribeToTopic(name);
    }

    @JavascriptInterface
    public void togglePlayPause() {
        activity.runOnUiThread(this::togglePlayPauseNow);
    }

    @JavascriptInterface
    public void unsubscribeFromTopic(String name) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(name);
    }
}
