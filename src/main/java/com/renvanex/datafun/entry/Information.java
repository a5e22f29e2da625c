/*
 * Supplies app and device strings for reporting from a Context captured at construction. The
 * constructor looks up this app's PackageInfo. If that lookup fails, pi stays null and the
 * version, model, network, OS-version, pixel and SDK getters return "". mContext is static, so
 * each new Information replaces the context every instance uses. The device type comes from the
 * TD_CLIENT_TYPE manifest meta-data and defaults to "1".
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.renvanex.datafun.Datafun;
import com.renvanex.datafun.util.SystemUtil;

/**
 * 基本信息
 */
public class Information {
    private static final String KEY_OS_TYPE = "TD_CLIENT_TYPE";
    private final PackageManager pm;
    private String pkgName;
    private static Context mContext;
    private PackageInfo pi;

    public Information(Context context) {
        mContext = context;
        pkgName = context.getPackageName();
        pm = mContext.getPackageManager();
        pi = null;
        try {
            pi = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 获取meta-data的值
    private String getMetaDataValue(Bundle bundle, String key) {
        if (bundle != null && bundle.containsKey(key)) {
            // Manifest meta-data values are parsed into typed objects, so android:value="2"
            // arrives as Integer 2 and becomes "2".
            return String.valueOf(bundle.get(key));
        } else {
            return "1";
        }
    }

    public static String getNetworkType(Context context) {
        try {
            String[] networkTypeNames = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
                    "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA",
                    "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP"};
            String networkType = "";
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int type = tm.getNetworkType();
                networkType = networkTypeNames[0];
                // Telephony codes 0 to 15 map by index, e.g. 13 gives "LTE"; any other code stays
                // "UNKNOWN". Without READ_PHONE_STATE the result is "".
                if (type >= 0 & type < 16) {
                    networkType = networkTypeNames[type];
                }
            }
            return networkType;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 是否存在指定权限
    public static boolean hasPermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public String getAppVersionCode() {
        String strResult = "";
        if (pi != null) {
            strResult = String.valueOf(pi.versionCode);
        }
        return strResult;
    }


    public String getAppVersionName() {
        String strResult = "";
        if (pi != null) {
            strResult = pi.versionName;
        }
        return strResult;
    }

    //网络运营商 MCC+MNC
    public String getDeviceCarrier() {
        try {
            if (hasPermission(mContext, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getNetworkOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //设备唯一标识：Datafun.getDeviceId
    public String getDeviceId() {

        try {
            // Any exception from the id lookup yields "".
            return Datafun.getDeviceId(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    //设备型号
    public String getDeviceMobile() {
        return pi != null ? Build.MODEL : "";
    }

    //网络：wifi or 运营商   3G 4G
    public String getDeviceNetwork() {
        if (pi == null) {
            return "";
        }
        // A Wi-Fi connection wins; otherwise the telephony name is used, which is "" without
        // READ_PHONE_STATE.
        return SystemUtil.isWifiConnected(mContext) ? "wifi" : getNetworkType(mContext);
    }

    //系统类型
    public String getDeviceOS() {
        return "android";
    }

    public String getDeviceOsVer() {
        // For example "Android+11".
        return pi != null ? "Android+" + Build.VERSION.RELEASE : "";
    }

    //分辨率：480*800*240
    public String getDevicePixel() {
        if (pi == null) {
            return "";
        }
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Width, height and density in that order, e.g. "1080*2340*440".
        return metrics.widthPixels + "*" + metrics.heightPixels + "*" + metrics.densityDpi;
    }

    public String getDeviceType() {
        if (pm != null) {
            try {
                // GET_META_DATA is needed for ai.metaData to be filled; a missing package or key
                // gives "1".
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                return getMetaDataValue(ai.metaData, KEY_OS_TYPE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "1";
    }

    public String getDeviceVersionCode() {
        // The SDK level as text, e.g. "30", not the app's own version code.
        return pi != null ? String.valueOf(Build.VERSION.SDK_INT) : "";
    }
}
