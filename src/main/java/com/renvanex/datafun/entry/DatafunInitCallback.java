package com.renvanex.datafun.entry;

/**
 * Told once the device context is complete, advertising id included.
 */
public interface DatafunInitCallback {
    void onReadyToContinue(DeviceContext deviceContext);
}
