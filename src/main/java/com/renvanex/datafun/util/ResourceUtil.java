package com.renvanex.datafun.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The SDK's preferences and files on external storage.
 */
public class ResourceUtil {
    private static final String PREFS_NAME = "datafun";

    /**
     * The stored value, or null when none is stored.
     */
    public static String getPreferences(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void savePreferences(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value)
                .apply();
    }

    public static boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the file exists at the given path below the external storage root.
     */
    public static boolean isSdcardFileExist(String relativePath) {
        return isFileExist(getSdcardPath() + relativePath);
    }

    /**
     * The external storage root, ending in "/".
     */
    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
