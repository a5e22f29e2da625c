package com.renvanex.ymnsdk.hostaction;

import com.renvanex.ymnsdk.YmnSdkWrapper;

import java.util.Locale;

public class YmnURLManagerV2 {

    /**
     * The host of a service, from the manifest setting YMN_HOST_ followed by its name in
     * capitals, e.g. YMN_HOST_TRADE for "trade".
     */
    public static String getHost(String name) {
        return YmnSdkWrapper.getMetaData("YMN_HOST_" + name.toUpperCase(Locale.ROOT));
    }
}
