package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the ad SDK's click handler (the maker's own SDK, not served here): a click opens
 * the ad's store listing.
 */
public class AdsActionsController {

    public interface IMarketCallbacks {
        void storeOpened();

        void onError();
    }

    private final Context context;

    public AdsActionsController(Context context, String placementId) {
        this.context = context;
    }

    public void adClicked(com.appnext.core.AppnextAd ad, IMarketCallbacks callbacks) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getAdPackage()));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            callbacks.storeOpened();
        } catch (Throwable t) {
            callbacks.onError();
        }
    }
}
