package com.appnext.appnextsdk.API;

/**
 * Stand-in for the ad SDK's load request (the maker's own SDK, not served here): how many ads to
 * hand back at most.
 */
public class AppnextAdRequest {
    private int count = 1;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }

    int getCount() {
        return count;
    }
}
