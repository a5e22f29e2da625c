/*
 * Fills the app fields of AppInfo from the package manager: package name, version name and code,
 * SDK version, and the app and channel ids read from manifest meta-data. If the package lookup
 * fails, the stack trace is printed and any field not yet set stays unset.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvanex.datafun.protocol.entity.AppInfo;

/**
 * 应用基础参数
 */
public class AppContext extends AppInfo {

    public static final String VER_SDK = "1.1.6";

    private static final String KEY_APP_ID = "TD_SDK_APP_ID";
    private static final String KEY_CHANNEL_ID = "TD_CHANNEL_ID";

    public AppContext(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pkgName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            verName = packageInfo.versionName;
            verCode = String.valueOf(packageInfo.versionCode);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // Meta-data values are turned into text by String.valueOf, so a number such as 12345
            // becomes "12345"; a missing key or missing bundle gives null.
            appId = getMetaDataValue(metaData, KEY_APP_ID);
            channelId = getChannelId(context, metaData);
            sdkVer = VER_SDK;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String getMetaDataValue(Bundle bundle, String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return String.valueOf(bundle.get(key));
        }
        return null;
    }

    private String getChannelId(Context context, Bundle bundle) {
        // Sets the field as well as returning it, so the constructor's assignment stores the same
        // value a second time.
        channelId = getMetaDataValue(bundle, KEY_CHANNEL_ID);
        return channelId;
    }

    public static String getApkPath(Context context) {
        String sourceDir = null;
        try {
            // Any failure here gives null instead of a path.
            sourceDir = context.getApplicationInfo().sourceDir;
        } catch (Throwable e) {
        }
        return sourceDir;
    }
}
