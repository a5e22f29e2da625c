// Stand-in for IronSource's IronSource offerwall: each showing, the user completes one offer
// worth OFFER_CREDITS credits. Callbacks are posted to the main looper.
package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public final class IronSource {
    /** Test hook: whether the offerwall has offers to show. */
    public static boolean offerwallAvailable = true;
    /** Credits one completed offer earns. */
    public static final int OFFER_CREDITS = 10;

    private static OfferwallListener listener;
    private static int totalCredits;

    private IronSource() {
    }

    public static void setOfferwallListener(final OfferwallListener offerwallListener) {
        listener = offerwallListener;
        final boolean available = offerwallAvailable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                offerwallListener.onOfferwallAvailable(available);
            }
        });
    }

    public static void showOfferwall() {
        final OfferwallListener target = listener;
        if (target == null) {
            return;
        }
        final boolean available = offerwallAvailable;
        final int credits = available ? OFFER_CREDITS : 0;
        totalCredits += credits;
        final int total = totalCredits;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!available) {
                    target.onOfferwallShowFailed(new IronSourceError(1, "Offerwall not available"));
                    return;
                }
                target.onOfferwallOpened();
                target.onOfferwallAdCredited(credits, total, false);
                target.onOfferwallClosed();
            }
        });
    }
}
