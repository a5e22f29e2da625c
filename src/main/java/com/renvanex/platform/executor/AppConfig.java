package com.renvanex.platform.executor;

import com.renvanex.ymnsdk.YmnSdkWrapper;

/**
 * The app's ids on the trade server, from the manifest.
 */
public class AppConfig {

    public static String getConfigId() {
        return YmnSdkWrapper.getMetaData("YMN_CONFIG_ID");
    }

    public static String getSdkAppId() {
        return YmnSdkWrapper.getMetaData("YMN_SDK_APP_ID");
    }
}
