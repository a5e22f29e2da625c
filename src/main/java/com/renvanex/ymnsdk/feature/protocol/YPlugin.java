package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that YmnSdkWrapper may load as a plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YPlugin {

    /**
     * What the plugin is started with.
     */
    Entrance entrance();

    Policy strategy();

    enum Entrance {
        ACTIVITY
    }

    enum Policy {
        FORCE
    }
}
