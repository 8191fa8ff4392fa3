/*
 * Keeps the ad list in memory and mirrors it to SharedPref as a JSON array under
 * ADS_PROVIDER_STORE, so it can be reloaded with Gson later. storeAds replaces both copies, and
 * getAds restores the memory copy from the stored JSON when that copy is empty.
 */
package com.appnext.widget.core;

import android.content.Context;

import com.google.gson.Gson;

import com.appnext.widget.ads.Ad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataStoreManager {

    private static DataStoreManager mInstance;

    private Context mContext;
    private List<Ad> mAdsList = new ArrayList<>();

    public static final String ADS_PROVIDER_STORE = "ADS_PROVIDER_STORE";

    private DataStoreManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public static DataStoreManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DataStoreManager.class) {
                if (mInstance == null) {
                    mInstance = new DataStoreManager(context);
                }
            }
        }
        return mInstance;
    }

    public void storeAds(List<Ad> ads) {
        Wrapper.log("storeAds" + (ads != null ? ads.size() : 0));

        // Null or empty input leaves both the cached and stored lists untouched, so an empty
        // result never wipes earlier ads.
        if (ads == null || ads.isEmpty())
            return;

        mAdsList = ads;
        Gson converter = new Gson();
        //store ads list
        String adsString = converter.toJson(ads);
        SharedPref.getInstance(mContext).putString(ADS_PROVIDER_STORE, adsString);
        Wrapper.log("storeAds: " + ads.size());
        Wrapper.log("storeAds ads String: " + adsString);
    }

    public List<Ad> getAds() {
        // Reloads only when the in-memory list is empty. A missing key yields the empty string,
        // and the current empty list is returned.
        if (mAdsList == null || mAdsList.isEmpty()) {
            String adsString = SharedPref.getInstance(mContext).getString(ADS_PROVIDER_STORE, "");
            if (!adsString.isEmpty()) {
                Gson converter = new Gson();
                mAdsList = new ArrayList<>(Arrays.asList(converter.fromJson(adsString, Ad[].class)));
            }
        }

        return mAdsList;
    }

    public Set<String> getCategories() {
        Set<String> categories = new HashSet<>();
        // Reads the memory list directly rather than through getAds, and looks at no more than the
        // first four ads. Duplicates collapse in the set, so four ads in two categories give two
        // entries.
        for (int i = 0; i < Math.min(mAdsList.size(), 4); i++) {
            categories.add(mAdsList.get(i).getCategories());
        }
        Wrapper.log("Categories: " + categories.toString());
        return categories;
    }

}
