package com.appnext.appnextsdk.API;

import java.io.Serializable;

/**
 * Stand-in for the ad SDK's public ad type (the maker's own SDK, not served here).
 */
public class AppnextAd extends com.appnext.core.AppnextAd implements Serializable {

    AppnextAd(String bannerID, String adPackage, String imageURL, String categories, String revenueType) {
        super(bannerID, adPackage, imageURL, categories, revenueType);
    }

    protected AppnextAd(com.appnext.core.AppnextAd ad) {
        super(ad);
    }
}
