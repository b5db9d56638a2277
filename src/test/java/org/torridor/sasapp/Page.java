package org.torridor.sasapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side: the bridge MainActivity's WebView registered, and the calls the app made on the page. */
public class Page {
    static final String PREFIX = "javascript:window.AllModules && window.AllModules.app && window.AllModules.app.";
    static final List<String> calls = new ArrayList<>();

    /** A WebView that, like a real one, runs javascript: URLs on the page instead of navigating to them. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith(PREFIX)) calls.add(url.substring(PREFIX.length()));
            else super.loadUrl(url);
        }
    }

    /** The WebView provider's part: a chosen file's Uri handed back to the page's file input. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    static JsBridge bridge(Activity activity) {
        return (JsBridge) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("AnandApp");
    }

    static String url(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The page calls that start with the prefix. */
    static List<String> got(String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : calls) if (c.startsWith(prefix)) out.add(c);
        return out;
    }

    /** The view on screen that shows this text (a snackbar's, a dialog's), or null. */
    static View shown(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }
}
