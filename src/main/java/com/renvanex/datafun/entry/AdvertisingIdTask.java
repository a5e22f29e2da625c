package com.renvanex.datafun.entry;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvanex.datafun.util.LogUtil;

/**
 * Fetches the advertising id on its own thread, stores it as the device context's adId and then
 * tells the listener the device context is complete. Without an id, adId stays null.
 */
class AdvertisingIdTask implements Runnable {
    private final DeviceContext deviceContext;
    private final Context context;
    private final DatafunInitCallback listener;

    AdvertisingIdTask(DeviceContext deviceContext, Context context, DatafunInitCallback listener) {
        this.deviceContext = deviceContext;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            deviceContext.adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            LogUtil.w("advertising id unavailable: " + e);
        }
        if (listener != null) {
            listener.onReadyToContinue(deviceContext);
        }
    }
}
