package com.renvanex.ymnsdk;

/**
 * The strategy switches the SDK runs with.
 */
public class YmnStrategy {
    private static int strategys;

    public static void setStrategys(int strategys) {
        YmnStrategy.strategys = strategys;
    }
}
