package com.appnext.core;

import java.io.Serializable;

/**
 * Stand-in for the ad SDK's ad record (the maker's own SDK, not served here): it holds the fields
 * that the widget reads, filled from the stand-in's JSON feed.
 */
public class AppnextAd implements Serializable {
    protected String bannerID;
    protected String adPackage;
    protected String imageURL;
    protected String categories;
    protected String revenueType;

    protected AppnextAd(String bannerID, String adPackage, String imageURL, String categories, String revenueType) {
        this.bannerID = bannerID;
        this.adPackage = adPackage;
        this.imageURL = imageURL;
        this.categories = categories;
        this.revenueType = revenueType;
    }

    protected AppnextAd(AppnextAd ad) {
        this(ad.bannerID, ad.adPackage, ad.imageURL, ad.categories, ad.revenueType);
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getAdPackage() {
        return adPackage;
    }

    public String getBannerID() {
        return bannerID;
    }

    public String getCategories() {
        return categories;
    }

    protected String getRevenueType() {
        return revenueType;
    }
}
