/*
 * Callback for an attribution fetch: on success it merges the returned entries into the shared
 * map, saves that map as JSON and passes it to an AppsFlyerLib static helper; on error it saves
 * the map and reports the error only when a static listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

// Merges deep link attribution results into the pending data and stores them as JSON.
final class AppsFlyerLib$1 implements AttributionFetcher.Callback {
    private AppsFlyerLib owner;
    private Map attributionData;
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
        owner = lib;
        attributionData = map;
        contextRef = reference;
    }

    @Override
    public final void onAttributionSuccess(Map<String, String> map) {
        for (String key : map.keySet()) {
            // Writes into the map supplied by the creator, so returned keys overwrite existing
            // ones.
            attributionData.put(key, map.get(key));
        }
        saveDeepLinkAttribution(attributionData);
        AppsFlyerLib.access$7800(attributionData);
    }

    @Override
    public final void onAttributionError(String error) {
        // With no listener registered, an error neither stores nor reports anything.
        if (AppsFlyerLib.attributionListener != null) {
            saveDeepLinkAttribution(attributionData);
            AppsFlyerLib.attributionListener.onAttributionFailure(error);
        }
    }

    private void saveDeepLinkAttribution(Map<String, String> map) {
        // The context may already have been collected; saving is then skipped silently.
        if (contextRef.get() != null) {
            String data = new JSONObject(map).toString();
            AppsFlyerLib.access$6000((Context) contextRef.get(), "deeplinkAttribution", data);
        }
    }
}
