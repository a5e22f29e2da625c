// Stand-in for AppLovin MAX's AppLovinSdkConfiguration: what initialization hands back (nothing
// is read from it).
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
