/*
 * Holds one shared DeviceContext in a static field and resolves a persistent device id ("mid")
 * from it. regist stores the context and resolves the id at once. getDeviceId returns the cached
 * mid, else one read from preferences or files, else a newly generated one, which is saved to
 * preferences and, when storage is usable, to a file. release clears the field, after which
 * getDeviceId returns "" until regist runs again.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.datafun.util.LogUtil;
import com.renvanex.datafun.util.ResourceUtil;
import com.renvanex.datafun.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 设备Id管理
 */
public class DeviceIdSupport {
    protected static final String MID_FILE_NAME = "device";
    protected static final String TAG = "DeviceIdSupport";

    private static DeviceContext deviceInfo;

    /**
     * 获取设备id，按照优先级读取: imei > mac > uuid > T + 当前时间
     *
     * @return 设备id
     */
    @Deprecated
    protected static String generateDeviceId() {

        // Requires regist to have set deviceInfo; otherwise this dereference throws.
        String id = deviceInfo.imei;
        if (TextUtils.isEmpty(id)) {
            id = deviceInfo.mac;
        }
        if (TextUtils.isEmpty(id)) {
            // A random UUID is never empty, so when imei and mac are both empty each call returns
            // a different UUID.
            id = UUID.randomUUID().toString();
        }
        if (TextUtils.isEmpty(id)) {
            id = "T" + System.currentTimeMillis();
        }
        return id;
    }

    /**
     * 获取唯一设备id，按照优先级读取: adId > mac > androidid > serial > uuid > T + 当前时间
     *
     * @return 设备id
     */
    public static String generateMid(Context context) {
        // id starts as null, so the adId branch always runs.
        String id = null;
        if (TextUtils.isEmpty(id)) {
            id = deviceInfo.adId;
        }
        if (TextUtils.isEmpty(id)) {
            id = deviceInfo.mac;
        }
        // A single fixed ANDROID_ID value is refused and falls through to Build.SERIAL; the
        // setting is read a second time when accepted.
        if (TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID))) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            id = android.os.Build.SERIAL;
        }
        if (TextUtils.isEmpty(id)) {
            // As in generateDeviceId, an empty serial leads to a fresh random UUID, so the "T"
            // fallback is not reached.
            id = UUID.randomUUID().toString();
        }
        if (TextUtils.isEmpty(id)) {
            id = "T" + System.currentTimeMillis();
        }
        return id;
    }

    /**
     * @return 设备id
     * <pre>
     * 1、优先从内存中获取（保证同一次运行标识一直）
     * 2、内存中无值，从本地获取（保证多次运行标识一直）
     * 3、都无效使用内置方式生成设备id（保证新设备一直获取一个标识）
     * 4、保存到本地和内存中
     * </pre>
     */
    public static String getDeviceId(Context context) {
        // Before regist or after release, nothing is read or generated.
        if (deviceInfo == null) {
            return "";
        }
        //1. 内存中获取
        if (deviceInfo.mid != null) {
            return deviceInfo.mid;
        }

        //2. 本地获取
        deviceInfo.mid = getDeviceIdFromLocal(context);
        if (deviceInfo.mid != null && deviceInfo.mid.length() > 0) {
            return deviceInfo.mid;
        }

        //3. 生成方式
        deviceInfo.mid = generateMid(context);

        //4. 保存到本地
        saveDeviceIdToLocal(context, deviceInfo.mid);

        return deviceInfo.mid;
    }

    @Deprecated
    private static String getDeviceIdFromLocal(final Context context) {
        // 1. SharedPreferences中读取
        String deviceId = ResourceUtil.getPreferences(context, "pref.deviceid.key.bf.df");

        // 2. 磁盘中读取
        if (SystemUtil.hasAccessSdcardPermission(context)) {
            // 2.1 系统磁盘
            if (TextUtils.isEmpty(deviceId)) {
                // Sources are tried in order: preferences, /tmp/.tidbf, sdcard .tidbf, then sdcard
                // .bftj/dfmid. saveDeviceIdToLocal writes only the preference and the last file.
                deviceId = readTidbfFile("/tmp/.tidbf");
            }
            //2.2 sdcard磁盘
            if (TextUtils.isEmpty(deviceId) && ResourceUtil.isSdcardReady()) {
                deviceId = readTidbfFile(ResourceUtil.getSdcardPath() + ".tidbf");
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = readTidbfFile(ResourceUtil.getSdcardPath() + ".bftj/dfmid");
            }
        } else {
            LogUtil.e("without sdkcard permission");
        }

        if (!TextUtils.isEmpty(deviceId)) {
            Log.d(TAG, "read device id from local success " + deviceId);
        } else {
            Log.w(TAG, "read device id from local failure ");
        }
        return deviceId;
    }

    /**
     * 从文件中读取设备id
     */
    @Deprecated
    private synchronized static String readTidbfFile(String tidbfPath) {
        try {
            if (!ResourceUtil.isFileExist(tidbfPath)) {
                return null;
            }
            // The stream is closed also when the read throws.
            try (FileInputStream inputStream = new FileInputStream(tidbfPath)) {
                byte[] buffer = new byte[128];
                int size = inputStream.read(buffer);
                // One read of at most 128 bytes, decoded with the default charset, so longer
                // content is cut.
                return new String(buffer, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 设置设备信息
     */
    public static void regist(final Context context, final DeviceContext deviceContext) {
        deviceInfo = deviceContext;
        getDeviceId(context);
    }

    /**
     * 清除设备信息
     */
    public static void release() {
        deviceInfo = null;
    }

    /**
     * 保存设备id到本地: SharedPreferences 和 sdcard 两个区域
     */
    @Deprecated
    private static void saveDeviceIdToLocal(final Context context, String mid) {
        // 1. 保存到SharedPreferences中
        ResourceUtil
                .savePreferences(context, "pref.deviceid.key.bf.df", mid);

        // 2. 保存到磁盘中
        if (ResourceUtil.isSdcardReady() && SystemUtil.hasAccessSdcardPermission(context)) {
            // sdcard -> sdkcard文件
            String path = ResourceUtil.getSdcardPath() + ".bftj/dfmid";
            writeTidbfFile(path, mid);
        } else {
            LogUtil.e("sdcard not ready or without sdkcard permission");
        }

        Log.d(TAG, "save device id to local success " + mid);
    }

    /**
     * 将id写入到文件中
     */
    @Deprecated
    private synchronized static void writeTidbfFile(String tidbfPath, String deviceId) {
        try {
            File file = new File(tidbfPath);
            if (file.exists()) {
                // An existing file whose byte length equals the id's length is left untouched
                // without comparing contents.
                if (file.length() == deviceId.length()) {
                    return;
                }
            }
            file.getParentFile().mkdirs();
            // The stream is closed also when the write throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(deviceId.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
