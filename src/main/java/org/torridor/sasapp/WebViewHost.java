/*
 * Keeps the page's WebView for the whole process and sets it up with the JavaScript bridge, chrome
 * client and download listener. As the player's TransferListener, it turns playback and download
 * events into calls on window.AllModules.app in the page, quoting strings with jsString. attach
 * must run before the other methods; until then evaluateScript, loadUrl, clearAllCache2 and
 * goBackIfPossible do nothing or return defaults. All script runs on the UI thread through the
 * activity.
 */
package org.torridor.sasapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import app.core.AppConfig;
import app.core.AppWebViewClient;
import app.core.TransferListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewHost implements TransferListener {
    /**
     * Created lazily on the first getInstance call; attach replaces the WebView, activity and
     * context each time it runs.
     */
    private static WebViewHost instance = null;

    private Context context;
    private MainActivity activity;
    private WebView webView;
    private JsBridge jsBridge;

    private WebViewHost() {}

    public static WebViewHost getInstance(){
        if(instance == null){
            instance = new WebViewHost();
        }
        return instance;
    }

    public void attach(WebView wv, MainActivity activity) {
        // activity and webView are set before the cache clear because clearAllCache2 needs the
        // WebView and evaluateScript posts through the activity.
        this.activity = activity;
        context = activity.getApplicationContext();
        webView = wv;
        // One-shot clear driven by config: "all" in any letter case also removes disk files, any
        // other non-empty value keeps them, and the value is then emptied so a later attach skips
        // it.
        if(AppConfig.clearWebViewCache != null && AppConfig.clearWebViewCache.length() > 0){
            clearAllCache2(AppConfig.clearWebViewCache.equalsIgnoreCase("all"));
            AppConfig.clearWebViewCache = "";
        }
        configureWebView(wv);
    }

    /**
     * The && chain makes the call a no-op when the page has not yet defined AllModules.app.
     * Example: "didPlayToEnd()" loads "javascript:window.AllModules && window.AllModules.app &&
     * window.AllModules.app.didPlayToEnd()".
     */
    private void runScript(String js){
        webView.loadUrl("javascript:window.AllModules && window.AllModules.app && window.AllModules.app."+js);
    }

    private static String jsString(String value){
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '/' || c == ' '){
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for(int p = hex.length(); p < 4; p++) sb.append('0');
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only a name ending in ".pdf", guessed from the URL, content disposition and MIME type,
        // is saved; other downloads are ignored.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if(filename.endsWith(".pdf")) activity.saveFile(url, filename);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView){
        // Remote debugging is on only when the build type is exactly "debug".
        WebView.setWebContentsDebuggingEnabled(AppConfig.buildType.equals("debug"));
        // A new bridge is made on each attach and registered as AnandApp, replacing the one the
        // page saw before.
        jsBridge = new JsBridge(activity);
        webView.addJavascriptInterface(jsBridge, "AnandApp");
        WebSettings webSettings = webView.getSettings();
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Saved form data and HTTP auth credentials are wiped on each setup, matching the disabled
        // form and password saving above.
        webView.clearFormData();
        WebViewDatabase.getInstance(context).clearFormData();
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
        webView.setWebViewClient(new AppWebViewClient(activity));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Only ERROR-level messages are logged. The enum is written as its name, so
                // parseBundle later keeps Level, Message, SourceId and AppId as strings and LineNo
                // and BuildVersionCode as ints.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    JSONObject logObject = new JSONObject();
                    try {
                        logObject.putOpt("Level", message.messageLevel());
                        logObject.putOpt("Message", message.message());
                        logObject.putOpt("SourceId", message.sourceId());
                        logObject.putOpt("LineNo", message.lineNumber());
                        logObject.putOpt("AppId", jsBridge.getAppInstallationId());
                        logObject.putOpt("BuildVersionCode", jsBridge.getBuildVersionCode());
                    } catch(JSONException ignored) {
                    }
                    jsBridge.logEvent("WebViewErrorLog", logObject.toString());
                }
                // Returning the default result keeps normal console handling.
                return super.onConsoleMessage(message);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallbackLocal, FileChooserParams fileChooserParams) {
                // Only one file callback may be pending; an older one is completed with null
                // before the new one is stored.
                if (activity.filePathCallback != null) {
                    activity.filePathCallback.onReceiveValue(null);
                }
                activity.filePathCallback = filePathCallbackLocal;
                Intent i = fileChooserParams.createIntent();
                try {
                    activity.startActivityForResult(Intent.createChooser(i, "Image Browser"), 100);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped.
                    activity.filePathCallback = null;
                    Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
        // Each WebView download is passed to handleDownload, which keeps only PDFs.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        });
    }

    @Override
    public void onMessage(String message) {
        // String payloads go through jsString, while numbers and booleans are written into the
        // script as they are.
        evaluateScript("didDeleteMedia("+jsString(message)+")");
    }

    @Override
    public void onLength(long duration) {
        evaluateScript("didUpdateElapsedTime("+duration+")");
    }

    @Override
    public void onComplete() {
        evaluateScript("didPlayToEnd()");
    }

    @Override
    public void onResult(String url, boolean success) {
        evaluateScript("didDownloadMedia("+jsString(url)+", "+success+")");
    }

    @Override
    public void onFailure(String mediaId) {
        evaluateScript("didUpdateStatus("+jsString(mediaId)+")");
    }

    @Override
    public void onProgress(long position) {
        evaluateScript("didUpdateDuration("+position+")");
    }

    @Override
    public void onBytes(long downloaded) {
        // The range sent to the page always starts at 0.
        evaluateScript("didUpdateLoadedByteRanges(0, "+downloaded+")");
    }

    @Override
    public void onRecord(String mediaId, int[] offsets) {
        // offsets must hold at least three values; only the first three are sent.
        evaluateScript("didDownloadAudioData("+jsString(mediaId)+", "+offsets[0]+", "+offsets[1]+", "+offsets[2]+")");
    }

    /**
     * The flag goes to clearCache, where true also deletes disk files; all web storage is erased
     * and the page is told with '1' or '0'. Returns false and does nothing before attach.
     */
    public boolean clearAllCache2(boolean done){
        if(webView != null){
            webView.clearCache(done);
            WebStorage.getInstance().deleteAllData();
            evaluateScript("clearAllCache('"+(done ? "1" : "0")+"')");
            return true;
        }
        return false;
    }

    public void evaluateScript(final String js){
        if(webView != null){
            // Posted to the UI thread so player threads and the JavaScript thread can call it;
            // before attach the script is dropped.
            activity.runOnUiThread(() -> runScript(js));
        }
    }

    public String getCurrentUrl(){
        // An empty string, not null, means no WebView is attached.
        return webView != null ? webView.getUrl() : "";
    }

    public boolean goBackIfPossible(){
        if(webView != null){
            if(webView.canGoBack()){
                webView.goBack();
                return true;
            }
            // With no native history, the page is asked to go back itself, but false is still
            // returned because the page's response is not known here.
            evaluateScript("goBackIfCan()");
        }
        return false;
    }

    public void loadUrl(String url) {
        // Runs on the caller's thread, unlike evaluateScript.
        if(webView != null){
            webView.loadUrl(url);
        }
    }
}
