/*
 * Static getters that read the device's language, OS release, model, brand and Android ID directly
 * from Locale, Build and Settings.Secure on every call, with nothing cached; only getAndroidId
 * needs a Context, for its content resolver.
 */
package demo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * The device details that the app sends to the game's server.
 */
public class SystemUtil {

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getAndroidId(Context p_context) {
        return Settings.Secure.getString(p_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
