/*
 * Holds the device parameters as public fields, which RequestFactory copies by reflection into the
 * device report, each under its own field name. Adding, removing or renaming a public field
 * therefore changes the JSON that is sent, and a null String is sent as JSON null.
 */
package com.renvanex.datafun.protocol.entity;

/**
 * Device parameters; DeviceContext fills them and every field is sent in the device report.
 */
public class DeviceInfo {
    public String model;
    public String osName;
    public String osVer;
    public String country;
    public String language;
    public int timezone;
    public String mac;
    public int densityDpi;
    public int screenWidth;
    public int screenHeight;
    public String romInfo;
    public String baseBand;
    public int memoryTotal;
    public int mobileTotalSize;
    public int sdCardTotalSize;
    public String cpuABI;
    public float cpuMaxFreq;
    public int cpuCoresNum;
    public String cpuDescription;
    public String cpuImplementor;
    public String gpuVendor;
    public String gpuRenderer;
    public String mid;
    public String imei;
    public String adId;
}
