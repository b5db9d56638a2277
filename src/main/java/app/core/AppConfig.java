package app.core;

/**
 * The remote config values that AppUpdateManager loads, read by the rest of the app.
 */
public class AppConfig {
    public static final String buildType = "release";

    public static String host;
    public static String hostUrl;
    public static String donationHost;
    public static String upgradeLevel;
    public static String webAppBuildVersion;
    public static String appMode;
    public static boolean blockAppAccess;

    public static String snackMsg;
    public static String alertMsg;
    // A clear request kept here until the WebView is attached and cleared.
    public static String clearWebViewCache;
    public static boolean clearAppData;
    public static boolean forceClear;
    public static boolean forceRestartApp;
}
