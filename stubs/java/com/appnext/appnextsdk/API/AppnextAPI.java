package com.appnext.appnextsdk.API;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Stand-in for the ad SDK's loader (the maker's own SDK and an ad service, not served here).
 * loadAds reads a JSON array of ads from the address stored under FEED_URL in the FEED_SETTINGS
 * preferences (none set: onError). Each entry has bannerId, package, imageURL (relative to the
 * feed), categories and revenueType; at most the request's count reach the listener.
 */
public class AppnextAPI {
    public static final String FEED_SETTINGS = "appnext_sdk_stub";
    public static final String FEED_URL = "ads_feed_url";

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    private final Context context;
    private AppnextAdListener listener;

    /**
     * The placementId argument is ignored in this stub, so every placement gets the same feed; the
     * SDK's own loader uses the placement id to pick which ads it requests.
     */
    public AppnextAPI(Context context, String placementId) {
        this.context = context.getApplicationContext();
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(final AppnextAdRequest request) {
        final AppnextAdListener target = listener;
        final String feed = context.getSharedPreferences(FEED_SETTINGS, Context.MODE_PRIVATE).getString(FEED_URL, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppnextAd> ads = new ArrayList<>();
                try {
                    if (feed == null) {
                        throw new IllegalStateException("No ads feed set");
                    }
                    URL url = new URL(feed);
                    JSONArray array = new JSONArray(read(url));
                    for (int i = 0; i < array.length() && ads.size() < request.getCount(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        ads.add(new AppnextAd(item.getString("bannerId"), item.getString("package"),
                                new URL(url, item.getString("imageURL")).toString(),
                                item.optString("categories"), item.optString("revenueType")));
                    }
                } catch (Throwable t) {
                    if (target != null) {
                        target.onError(String.valueOf(t.getMessage()));
                    }
                    return;
                }
                if (target != null) {
                    target.onAdsLoaded(ads);
                }
            }
        }).start();
    }

    private static String read(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public void destroy() {
        listener = null;
    }
}
