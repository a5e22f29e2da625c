/*
 * Holds global SDK settings: the debug switch, turned on when external storage is ready and a
 * marker file exists there, and the report host, which manifest meta-data can replace. init must
 * run before other parts read isDebug or URL_HOST.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvanex.datafun.util.LogUtil;
import com.renvanex.datafun.util.ResourceUtil;

/**
 * 配置中心
 */
public class DatafunConfig {

    public static String URL_HOST = "https://collect.example/";//正式接口地址
    public static String URL_TEST_HOST = "https://test-collect.example:8801";//测试接口地址
    private static boolean debug;


    /**
     * 是否开启debug日志
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * 读取DEBUG开关与接口地址配置
     */
    public static void init(Context context) {
        if (ResourceUtil.isSdcardReady()) {
            debug = ResourceUtil.isSdcardFileExist(".bftj/sdk/debug");
        }

        //读取需要的配置信息
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // If the app has no meta-data, metaData is null, this call throws, and the catch keeps
            // the default host.
            if (metaData.containsKey("YMN_DATAFUN_URL")) {
                URL_HOST = String.valueOf(metaData.get("YMN_DATAFUN_URL"));
                LogUtil.w("reset url " + URL_HOST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
