/*
 * Static accessors that identify the app and device: a random installation ID kept through
 * ShareAndDownloadHelper, fixed version values, the build manufacturer and model, and the system
 * ANDROID_ID.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import org.torridor.sasapp.R;

public class DeviceInfo {

    public static String getInstallationId(Context context) {
        ShareAndDownloadHelper helper = ShareAndDownloadHelper.getInstance();

        String id = helper.getStoredString(context.getString(R.string.appInstallationId));

        // A null lookup means no ID exists yet; one is generated and stored, so later calls return
        // that same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            helper.putStoredString(context.getString(R.string.appInstallationId), id);
        }

        return id;
    }

    public static int getVersionCode() {
        return 48;
    }

    public static String getVersionName() {
        return "4.2.1";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
