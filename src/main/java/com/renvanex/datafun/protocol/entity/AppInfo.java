package com.renvanex.datafun.protocol.entity;

/**
 * Application identity sent with events and config requests; AppContext fills it.
 */
public class AppInfo {
    public String pkgName;
    public String verName;
    public String verCode;
    public String appId;
    public String channelId;
    public String sdkVer;

    public String getChannelId() {
        return channelId;
    }
}
