/*
 * Runs a WebView-based app. onCreate attaches the update manager, and a false sync result starts
 * initApp, which loads configuration, attaches the WebView host, loads the launch URL and builds
 * the Google sign-in client. Notification, deep-link and message intents go through
 * handleIntentExtras and handleViewIntent, which either run a page script or load a full URL, and
 * isAppHost limits which hosts are loaded. When postAppReady is called, the splash slides away and
 * pendingPage is recorded. pendingPage later decides whether a view intent changes page by script
 * or reloads. Permission and sign-in results come back through request codes and a stored
 * callback.
 */
package org.torridor.sasapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import app.core.AppConfig;
import app.core.AppUpdateManager;
import app.core.ResultCallback;
import app.core.ShareAndDownloadHelper;
import app.core.MediaPlayerManager;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set just before a storage permission request, so a download can be retried after the user
	 * answers.
	 */
	String pendingFileName;
	String pendingFileUrl;
	GoogleSignInClient signInClient;
	/**
	 * Consumed once by onActivityResult for request code 100 and then cleared.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	/**
	 * Stays null until onAppReady runs, and handleViewIntent reloads the page in full while it is
	 * null.
	 */
	public String pendingPage;
	/**
	 * A one-shot callback that onRequestPermissionsResult runs and clears after a grant.
	 */
	ResultCallback storagePermissionCallback;
	private final int storagePermissionRequestCode = 0;
	private final int signInRequestCode = 3;
	public View contentView;
	/**
	 * Null until loadConfig runs, and the host checks return early or fail while it is null.
	 */
	public String baseHost;
	public String baseUrl;
	private String defaultUrl;
	private String siteScheme;

	/**
	 * Does nothing when external storage is not mounted. When permission is missing, it asks for
	 * it, and the retry calls saveFile again, which then takes the download branch.
	 */
	public void saveFile(final String fileUrl, final String fileName) {

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// From Android Q onward no write permission is checked, so the download starts at
			// once.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				ShareAndDownloadHelper.getInstance().downloadFile(fileUrl, fileName);
			else {
				pendingFileName = fileName;
				pendingFileUrl = fileUrl;
				requestStoragePermission(new ResultCallback() {
					public void onDone(@Nullable Object result) {
						MainActivity.this.saveFileAfterPermission(fileUrl, fileName, result);
					}
				});
			}
		}
	}

	/**
	 * Needs initApp to have run first, because signInClient is created there.
	 */
	public void refreshSignIn() {

		signInClient.signOut();
		signInClient.revokeAccess();
	}

	/**
	 * Keys are checked in order actionType, pageName, url, and the first non-null key wins. For
	 * example, extras holding both pageName "news" and a url give changePage('news'). When none of
	 * these keys is present, the intent falls through to handleViewIntent.
	 */
	public void handleIntentExtras(Intent intent, Bundle extras) {

		String actionType = extras.getString("actionType");
		String pageName = extras.getString("pageName");
		String url = extras.getString("url");
		if(actionType != null) {
			String actionPayload = extras.getString("actionPayload");
			if(actionPayload != null) {
				// Extras are escaped so that quotes or line breaks cannot end the script string.
				WebViewHost.getInstance().evaluateScript("action('" + escapeForScript(actionType) + "','" + escapeForScript(actionPayload) + "')");
			} else
				WebViewHost.getInstance().evaluateScript("action('" + escapeForScript(actionType) + "')");
		} else if(pageName != null) {
			WebViewHost.getInstance().evaluateScript("changePage('" + escapeForScript(pageName) + "')");
		} else if(url != null) {
			Uri uri = Uri.parse(url);
			if(uri != null && uri.getHost() != null && baseHost != null && isHostOrSubdomain(uri.getHost(), baseHost)) {
				String pagePath = uri.getPath().replaceFirst("^/", "");
				WebViewHost.getInstance().evaluateScript("changePage('" + escapeForScript(pagePath) + "')");
			} else if(isAppHost(uri.getHost()))
				WebViewHost.getInstance().loadUrl(url);
		} else
			handleViewIntent(intent);
	}

	public void hideProgressBar() {

		findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}

	public void startSignIn() {

		startActivityForResult(signInClient.getSignInIntent(), signInRequestCode);
	}

	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode,
								 final Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 100 is the WebView file chooser. The callback is cleared after use, so a
		// later result with no open chooser returns early.
		if(requestCode == 100) {
			// From file choose on web view

			if(filePathCallback == null)
				return;

			filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			filePathCallback = null;
		}
		if(requestCode == signInRequestCode) {
			// From Google login

			handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
		}
	}

	@Override
	public void onBackPressed() {

		// When the WebView has no history, the default handling closes the activity.
		if(!WebViewHost.getInstance().goBackIfPossible())
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		final View splash;
		// The background is swapped only while the splash is still attached, because removeSplash
		// takes it out of the layout.
		if((splash = findViewById(R.id.splash)) != null)
			splash.setBackground(getResources().getDrawable(R.drawable.splash_bg_plain));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Starts fullscreen, and enterFullscreen later clears this flag once the app is ready.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main_activity);
		contentView = getWindow().getDecorView().findViewById(android.R.id.content);

		// getOrCreate must run before any getInstance call on the helper.
		ShareAndDownloadHelper.getOrCreate(this);
		ShareAndDownloadHelper.getInstance().attachShareGesture(findViewById(R.id.splash));

		// The WebView is not attached yet; initApp runs only from the first callback, when the
		// sync reports false.
		AppUpdateManager.getInstance().attach(this,
				new ResultCallback() {
					public void onDone(@Nullable Object result) {
						onSyncFinished(result);
					}
				},
				new ResultCallback() {
					public void onDone(@Nullable Object error) {
						onSyncError(error);
					}
				});
	}

	@Override
	protected void onDestroy() {

		// Stops playback and drops the media singleton along with the activity.
		if(MediaPlayerManager.getInstance(this.getApplicationContext()) != null) {
			MediaPlayerManager.getInstance(this.getApplicationContext()).stopAndRelease();
			MediaPlayerManager.getInstance(this.getApplicationContext()).clearInstance();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		super.onNewIntent(intent);

		final Bundle extras = intent.getExtras();
		if(extras != null) {
			// A notification body is shown as an indefinite snackbar, and its extras are acted on
			// only after the user taps OK.
			if(extras.getString("notificationBody") != null) {
				ShareAndDownloadHelper.getInstance().showSnackbarWithAction(contentView, extras.getString("notificationBody"), Snackbar.LENGTH_INDEFINITE, "OK",
																  new ResultCallback() {
																	  public void onDone(@Nullable Object result) {
																		  openNotificationIntent(intent, extras, result);
																	  }
																  });
			} else
				// Handle extras
				handleIntentExtras(intent, extras);
		} else
			handleViewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String[] permissions,
										   @NonNull final int[] grantResults) {

		if(requestCode == storagePermissionRequestCode) {
			// A grant runs and clears the stored callback. A denial only shows a toast and leaves
			// the callback stored.
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_storage_success), Toast.LENGTH_SHORT).show();
				if(storagePermissionCallback != null) {
					storagePermissionCallback.onDone(null);
					storagePermissionCallback = null;
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_storage_failure), Toast.LENGTH_SHORT).show();

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Tells the page on every resume, including resumes that happen before initApp has
		// attached the WebView.
		WebViewHost.getInstance().evaluateScript("appDidBecomeActive()");
	}

	/**
	 * May be called from any thread; it moves to the UI thread because onAppReady touches views.
	 */
	public void postAppReady(final String page) {

		runOnUiThread(new Runnable() {
			public void run() {
				onAppReady(page);
			}
		});
	}

	/**
	 * When no request is needed, the callback runs at once. Otherwise it is stored, and a second
	 * request made before the answer replaces it.
	 */
	public void requestStoragePermission(final ResultCallback callback) {

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			storagePermissionCallback = callback;
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
		} else if(callback != null)
			callback.onDone(null);
	}

	public void showProgressBar() {

		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the splash 5000 px down over 800 ms, then removes it after the same 800 ms. It
	 * returns early once the splash is gone, so it is harmless when called a second time.
	 */
	private void animateSplashOut() {

		final View splash = findViewById(R.id.splash);
		if(splash == null)
			return;

		splash.animate()
		      .translationYBy(5000)
		      .setDuration(800)
		      .start();

		final Handler handler = new Handler();
		final ShareAndDownloadHelper shareHelper = ShareAndDownloadHelper.getInstance();
		handler.postDelayed(new Runnable() {
			public void run() {
				MainActivity.removeSplash(splash, shareHelper);
			}
		}, 800);
	}

	/**
	 * Clears the fullscreen flag set in onCreate, which brings the status bar back, and lets the
	 * window draw the system bar backgrounds.
	 */
	private void enterFullscreen() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * View intents go to handleViewIntent. For other intents with extras, a url whose host
	 * isAppHost rejects falls back to defaultUrl, and so does a missing url. For example, a url on
	 * an unrelated host loads the base URL instead.
	 */
	private void handleLaunchIntent() {

		final Intent intent;
		if((intent = getIntent()) != null) {
			if(Intent.ACTION_VIEW.equals(intent.getAction())) {
				handleViewIntent(intent);
				return;
			}
			if(intent.getExtras() != null) {
				final Bundle extras = intent.getExtras();
				String url = extras.getString("url");
				if(url == null || !isAppHost(Uri.parse(url).getHost()))
					url = defaultUrl;
				WebViewHost.getInstance().loadUrl(url);
				return;
			}
		}
		WebViewHost.getInstance().loadUrl(defaultUrl);
	}

	private void handleSignInResult(final Task<GoogleSignInAccount> completedTask) {

		try {
			final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Passes the ID token to the page's googleUserSignedIn function.
			WebViewHost.getInstance().evaluateScript("googleUserSignedIn('" + account.getIdToken() + "')");
		} catch(ApiException e) {
			// A failure is only logged with its status code, and the page is not told.
			Log.w("G", "signInResult:failed code=" + e.getStatusCode());
		}
	}

	/**
	 * Handles view intents whose data has a host, and only once baseHost is known.
	 */
	private void handleViewIntent(final Intent intent) {

		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			final Uri uri;
			if((uri = intent.getData()) != null && uri.getHost() != null && baseHost != null) {
				String url = "";
				if(uri.getScheme().equals(siteScheme) && isAppHost(uri.getHost()))
					url = "https:" + uri.getSchemeSpecificPart();
				else if(isHostOrSubdomain(uri.getHost(), baseHost))
					url = uri.toString();
				else if(isHostOrSubdomain(uri.getHost(), "email.mail.site.example")) {
					// The mail host loads as given, and the splash is dismissed at once instead of
					// waiting for postAppReady.
					url = uri.toString();

					hideProgressBar();
					enterFullscreen();
					animateSplashOut();
				} else if(isHostOrSubdomain(uri.getHost(), "site.example"))
					url = uri.toString().replace(uri.getHost(), baseUrl.replace("https://", ""));
				if(url.length() > 0) {
					// Uses exact host equality, not the subdomain check. The page is reloaded in
					// full unless it has reported ready and is already on the base host; otherwise
					// the whole URL is passed to changePage.
					if(pendingPage == null || !Uri.parse(WebViewHost.getInstance().getCurrentUrl()).getHost().equals(baseHost))
						WebViewHost.getInstance().loadUrl(url);
					else
						WebViewHost.getInstance().evaluateScript("changePage('" + escapeForScript(url) + "')");
				}
			}
		}
	}

	/**
	 * Order matters. loadConfig must come first because handleLaunchIntent needs defaultUrl, and
	 * the launch URL can only load after attach. The sign-in client is created last.
	 */
	private void initApp() {

		loadConfig();

		ShareAndDownloadHelper.getInstance().createNotificationChannels();
		WebViewHost.getInstance().attach((WebView)findViewById(R.id.webview), this);

		handleLaunchIntent();

		signInClient = GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
						.build());
	}

	private void loadConfig() {

		baseHost = AppConfig.host;
		baseUrl = AppConfig.hostUrl;
		defaultUrl = baseUrl;
		// The site scheme is the one handleViewIntent rewrites to https.
		siteScheme = getString(R.string.site);
	}

	private void onAppReady(final String page) {

		ShareAndDownloadHelper.getInstance().dismissSnackbar();
		hideProgressBar();
		enterFullscreen();
		animateSplashOut();

		pendingPage = page;
	}

	private void onSyncError(final Object error) {

		final String message = getString(R.string.appSyncErrorMsg);

		ShareAndDownloadHelper.getInstance().showSnackbar(contentView, message, Snackbar.LENGTH_INDEFINITE);
	}

	/**
	 * A true result leaves the app uninitialised from this path.
	 */
	private void onSyncFinished(final Object result) {

		if(!(boolean)result)
			initApp();
	}

	private void openNotificationIntent(final Intent intent, final Bundle bundle, final Object result) {

		handleIntentExtras(intent, bundle);
	}

	private static void removeSplash(@NonNull final View splash, @NonNull final ShareAndDownloadHelper shareHelper) {
		final ViewGroup parent;
		if((parent = (ViewGroup)splash.getParent()) != null)
			parent.removeView(splash);
		// Runs after the splash is removed, using the helper captured before the delay.
		shareHelper.syncAppToken(false);
	}

	private void saveFileAfterPermission(final String fileUrl, final String fileName, final Object result) {

		saveFile(fileUrl, fileName);
	}

	// Tells whether a host is the given domain itself or one of its subdomains
	private static boolean isHostOrSubdomain(final String host, final String domain) {

		// For domain example.org, both EXAMPLE.org and m.example.org match, but badexample.org
		// does not, because the suffix check adds a leading dot.
		return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith((domain.startsWith(".") ? domain : "." + domain).toLowerCase());
	}

	// Tells whether a host may be loaded in the WebView: the site, its subdomains or the mail host
	private boolean isAppHost(final String host) {

		return host != null && baseHost != null && (isHostOrSubdomain(host, baseHost) || isHostOrSubdomain(host, "email.mail.site.example"));
	}

	// Escapes a value so it can be placed inside a single-quoted script string
	private static String escapeForScript(final String value) {

		// Backslashes are escaped first so that the backslashes added before quotes are not
		// doubled. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
