/*
 * Loads ads from the ad SDK, attaches a Base64 PNG icon to each, and keeps the result in memory
 * and in persistent storage for AssistantWidget. init uses the time of the last successful load
 * and the interval to decide whether a fetch is needed. If one is, it posts work that requests up
 * to 200 ads, downloads icons in parallel, rebuilds the list in the SDK's order, records the time
 * and stores the ads. The skip path broadcasts ADS_PROVIDER_ACTION to the widget right away, and
 * the fetch path broadcasts after it handles a non-empty SDK result. The single instance is
 * created lazily, cleared by destroy, and refreshed through a scheduled worker.
 */
package com.appnext.widget.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.widget.AssistantWidget;
import com.appnext.widget.R;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.core.ExecutesManager;
import com.appnext.widget.core.ScheduleJobManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.core.Wrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdsProvider {
    public static final String ADS_PROVIDER_ACTION = "ADS_PROVIDER_ACTION";
    /**
     * Preference key holding the epoch milliseconds of the last load that produced at least one ad
     * with an icon.
     */
    private static final String ADS_LAST_RUNNING = "ads_last_run";
    /**
     * Preference key for the refresh interval in minutes; isInIntervalTime multiplies it by
     * 60,000.
     */
    private static final String ADS_INTERVAL = "adsInterval";
    private static AdsProvider mInstance;
    /**
     * Slack subtracted from the interval, so a refresh that arrives slightly early is not skipped.
     */
    private final static int TWO_MINUTES = 1000 * 60 * 2;
    private Context mContext;
    private AppnextAPI appnextAPI;
    /**
     * Read once in the constructor; setInterval writes only the preference, so a new value applies
     * to the next instance built after destroy.
     */
    private int mInterval;
    /**
     * Ordered ads handed out by getAds; the loader thread clears and refills it.
     */
    private ArrayList<Ad> adsList;
    private ImageHolder imageHolder;
    /**
     * Icon cache subfolder, appended to the app files directory by ImageHolder, so it needs both
     * slashes.
     */
    private String path;

    private AdsProvider(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity or
        // other short-lived context.
        mContext = context.getApplicationContext();
        appnextAPI = new AppnextAPI(context, context.getString(R.string.placment_id));
        mInterval = SharedPref.getInstance(context).getInt(ADS_INTERVAL, 60);
        adsList = new ArrayList<>();
        imageHolder = new ImageHolder(mContext);
        path = "/data/img/";
    }

    /**
     * The first call builds the instance; the context passed to later calls is ignored until
     * destroy clears the field.
     */
    public static AdsProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AdsProvider.class) {
                if (mInstance == null) {
                    mInstance = new AdsProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * True means the last load is recent enough to skip a fetch. With the default of 60 minutes
     * the limit is 3,600,000 - 120,000 = 3,480,000 ms, so a call 50 minutes after the last load is
     * skipped and one 59 minutes after it fetches. With no stored time, lastRun is 0 and diff is
     * huge.
     */
    private boolean isInIntervalTime() {
        long lastRun = SharedPref.getInstance(mContext).getLong(ADS_LAST_RUNNING, 0);
        long diff = System.currentTimeMillis() - lastRun;
        long intervalTime = mInterval * 1000 * 60;
        if (diff < (intervalTime - TWO_MINUTES)) {
            Wrapper.log("AdsProvider getAds: call is less then interval");
            return true;
        }
        return false;
    }

    /**
     * Uses isInteractive from API 20 on and falls back to isScreenOn on older releases.
     */
    public static boolean isScreenOn(Context context) {
        boolean screenOn;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Cancels the scheduled refresh work, releases the SDK object and clears the singleton, so the
     * next getInstance builds a fresh one.
     */
    public void destroy() {
        Wrapper.log("AdsProvider cancelAllWorkByTag");
        ScheduleJobManager.getInstance(mContext).cancelAllWorkByTag(mContext.getString(R.string.ADS_TAG));
        appnextAPI.destroy();
        mInstance = null;
    }

    /**
     * Falls back to the JSON that DataStoreManager stores under ADS_PROVIDER_STORE only when the
     * in-memory list is empty; an empty stored string leaves the list empty.
     */
    public ArrayList<Ad> getAds() {
        if (adsList.isEmpty()) {
            String adsString = SharedPref.getInstance(mContext).getString(DataStoreManager.ADS_PROVIDER_STORE, "");
            if (!adsString.isEmpty()) {
                Wrapper.log("AdsProvider getAds SharedPref size: " + adsList.size());
                Gson gson = new Gson();
                // Gson fills each Ad's fields by reflection, so icon text and impression flag come
                // back from the stored JSON.
                adsList = new ArrayList<>(Arrays.asList(gson.fromJson(adsString, Ad[].class)));
            }
        }
        Wrapper.log("AdsProvider getAds size: " + adsList.size());
        return adsList;
    }

    /**
     * Returns at once; the fetch, icon downloads and storage all happen later on other threads.
     */
    public AdsProvider init(final String tag) {
        try {
            Wrapper.log("AdsProvider init ");
            // A fetch happens when the interval has passed or when DataStoreManager holds no
            // stored ads, even within the interval.
            boolean isNeedToLoadAds = !isInIntervalTime() || DataStoreManager.getInstance(mContext).getAds().isEmpty();
            //check if need to load ads
            if (isNeedToLoadAds) {
                ExecutesManager.getInstance().postWorkerAction(new Runnable() {
                    @Override
                    public void run() {
                        // Serializes concurrent init calls around installing the listener on the
                        // shared API object and starting the request; the callback itself runs
                        // outside this lock.
                        synchronized (AdsProvider.class) {
                            Wrapper.log("AdsProvider init: " + tag);
                            //load the ads
                            appnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
                                @Override
                                public void onAdsLoaded(final ArrayList<AppnextAd> ads) {
                                    Wrapper.log("adLoaded: " + ads.size());
                                    // An empty SDK result stores nothing, keeps the old list and
                                    // sends no broadcast.
                                    if (!ads.isEmpty()) {
                                        // A separate thread is used because the code below blocks
                                        // for up to a minute while icons download.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ArrayList<Ad> tmpList = new ArrayList<>();
                                                // One worker per CPU core; each ad becomes its own
                                                // task, so with 200 ads and 4 cores four icons load
                                                // at a time.
                                                ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                                                for (int i = 0; i < ads.size(); i++) {
                                                    try {
                                                        // Copied into a final local so the anonymous task
                                                        // can capture the index.
                                                        final int finalI = i;
                                                        service.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    AppnextAd appnextAd = ads.get(finalI);
                                                                    //load the icon from the cache or download it
                                                                    Bitmap bm = imageHolder.getBitmapIcon(appnextAd.getImageURL(), path, appnextAd.getAdPackage(), true);
                                                                    // Ads whose icon cannot be read from cache or
                                                                    // downloaded are dropped here and never reach the
                                                                    // list.
                                                                    if (bm != null) {
                                                                        Ad ad = new Ad(ads.get(finalI));
                                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                        // PNG ignores the quality argument; the encoded
                                                                        // bytes become the Base64 string that Ad.getBitmap
                                                                        // returns.
                                                                        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                                        String b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                                                        ad.setBitmap(b64);
                                                                        // Pool threads add at the same time, so the list is
                                                                        // guarded by its own lock.
                                                                        synchronized (tmpList) {
                                                                            tmpList.add(ad);
                                                                        }
                                                                        // The bitmap is no longer needed once encoded, so
                                                                        // its pixel memory is released at once.
                                                                        bm.recycle();
                                                                    }
                                                                } catch (Throwable t) {
                                                                }
                                                            }
                                                        });
                                                    } catch (Throwable t) {
                                                    }
                                                }
                                                service.shutdown();
                                                try {
                                                    // Waits at most one minute; tasks still running
                                                    // after that may add to tmpList, so the rest
                                                    // reads a copy taken under its lock.
                                                    service.awaitTermination(1, TimeUnit.MINUTES);
                                                } catch (InterruptedException ignored) {
                                                }
                                                ArrayList<Ad> loaded;
                                                synchronized (tmpList) {
                                                    loaded = new ArrayList<>(tmpList);
                                                }
                                                //check the result
                                                if (loaded.size() > 0) {
                                                    // Rebuilds the list in the SDK's order, not in
                                                    // download completion order. If the SDK returned A,
                                                    // B, C and only C then A finished, adsList becomes
                                                    // A, C. Ads with an empty banner ID are left out of
                                                    // adsList even though they stay in loaded.
                                                    adsList.clear();
                                                    for (AppnextAd appnextAd : ads) {
                                                        for (Ad ad : loaded) {
                                                            if (appnextAd != null && ad != null) {
                                                                String bannerId1 = appnextAd.getBannerID();
                                                                String bannerId2 = ad.getBannerID();
                                                                if (!TextUtils.isEmpty(bannerId1) && !TextUtils.isEmpty(bannerId2)) {
                                                                    if (bannerId1.equals(bannerId2)) {
                                                                        adsList.add(ad);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // The timestamp moves only when at least one icon
                                                // loaded, so a run with no icons leaves the next
                                                // init free to fetch again. The stored copy is
                                                // loaded in completion order, not adsList's order.
                                                if (!loaded.isEmpty()) {
                                                    Wrapper.log("AdsProvider loaded size: " + adsList.size());
                                                    SharedPref.getInstance(mContext).putLong(ADS_LAST_RUNNING, System.currentTimeMillis());
                                                    DataStoreManager.getInstance(mContext).storeAds(loaded);
                                                }
                                                // Sent even when no icon loaded, so the widget is
                                                // told either way.
                                                Intent intent = new Intent(mContext, AssistantWidget.class);
                                                intent.setAction(ADS_PROVIDER_ACTION);
                                                mContext.sendBroadcast(intent);
                                            }
                                        }).start();
                                    }
                                }

                                @Override
                                public void onError(String s) {
                                    Wrapper.log("AdProvider loadAds onError " + s);
                                }
                            });
                            // Asks the SDK for up to 200 ads; results arrive on the listener
                            // installed above.
                            appnextAPI.loadAds(new AppnextAdRequest().setCount(200));
                        }
                    }
                });
            } else {
                // Fresh data is already stored, so the widget is told right away without a fetch.
                Wrapper.log("AdsProvider init: isInIntervalTime() && !getAds().isEmpty() ");
                Intent intent = new Intent(mContext, AssistantWidget.class);
                intent.setAction(ADS_PROVIDER_ACTION);
                mContext.sendBroadcast(intent);
            }
        } catch (Throwable t) {
            // Any failure while deciding or posting is logged; in that case no broadcast is sent.
            Wrapper.logException(t);
        }
        // Returns the shared field rather than this, for call chaining.
        return mInstance;
    }

    public void setInterval(int interval) {
        SharedPref.getInstance(mContext).putInt(ADS_INTERVAL, interval);
    }

    /**
     * Does nothing before an instance exists; schedules AdsWorkerManager under the ads tag, which
     * the worker compares against its input to trigger init.
     */
    public void startRecurringTask() {
        if (mInstance != null) {
            ScheduleJobManager.getInstance(mContext).setRecurringTask(mContext.getString(R.string.ADS_TAG), mInterval, AdsWorkerManager.class);
        }
    }
}
