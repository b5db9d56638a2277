package app.core;

import android.webkit.WebViewClient;

import org.torridor.sasapp.MainActivity;

/**
 * Keeps the site's pages inside the app's WebView.
 */
public class AppWebViewClient extends WebViewClient {

    public AppWebViewClient(MainActivity activity) {
    }
}
