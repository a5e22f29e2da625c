package com.renvanex.ymnsdk.util;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;

public class YmnDataFunUtils {
    private static final YmnDataFunUtils instance = new YmnDataFunUtils();

    public static YmnDataFunUtils getInstance() {
        return instance;
    }

    /**
     * Starts the pay events of a payment plugin: from now on they carry its id and a new trace.
     */
    public void payInit(YmnPluginWrapper plugin) {
        YmnDatafunSdk.getInstance().payInit(plugin.getPluginId());
    }
}
