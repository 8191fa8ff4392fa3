/*
 * Wraps an ad record from the ad SDK and adds two fields of its own: a Base64 text of the icon
 * image, which the loader fills in, and a flag that records whether an impression was already
 * reported.
 */
package com.appnext.widget.ads;

import com.appnext.appnextsdk.API.AppnextAd;

public class Ad extends AppnextAd {
    private boolean reportedImpression = false;

    protected Ad(com.appnext.core.AppnextAd appnextAd) {
        super(appnextAd);
    }

    private String iconBase64;

    public String getBitmap() {
        return iconBase64;
    }

    @Override
    protected String getRevenueType() {
        return super.getRevenueType();
    }

    public boolean isReportedImpression() {
        return reportedImpression;
    }

    /**
     * Expects Base64 text of a PNG, as AdsProvider produces it; getBitmap returns this string as
     * is, not a decoded image.
     */
    public void setBitmap(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setReportedImpression(boolean reportedImpression) {
        this.reportedImpression = reportedImpression;
    }
}
