/*
 * Builds one RemoteViews and pushes it to every widget id; each draw reads only what is already
 * cached: weather from WeatherProvider, recent usage from UsageStatsManager, and ads from
 * DataStoreManager. The system's update goes through super.onReceive to onUpdate, which draws
 * first and then starts the two providers' recurring work. An action-less broadcast, such as the
 * one WidgetUtils.usageAccessGranted sends, or the ads provider's action, is caught in onReceive
 * and only redraws. Every tappable view gets a PendingIntent: to EventsActivity, with the event
 * name as its action, or to ShowAdActivity for ads.
 */
package com.appnext.widget;

import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import com.appnext.widget.activities.EventsActivity;
import com.appnext.widget.ads.Ad;
import com.appnext.widget.ads.AdsProvider;
import com.appnext.widget.ads.ShowAdActivity;
import com.appnext.widget.core.Constants;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.core.EventManager;
import com.appnext.widget.core.RecentsAppsShowingLogicManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.core.Wrapper;
import com.appnext.widget.core.utils.ResourcesUtils;
import com.appnext.widget.core.utils.UserEnableTaskssUtils;
import com.appnext.widget.weather.WeatherObject;
import com.appnext.widget.weather.WeatherProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The home-screen widget: clock, weather, recent apps (or the usage-access message) and suggested
 * apps. The system's update draws it and starts the weather and ads providers; the app's own
 * broadcasts (no action, or the ads provider's) only redraw it.
 */
public class AssistantWidget extends AppWidgetProvider {

    /**
     * The look-back window for the usage query, 86,400,000 ms.
     */
    private static final long DAY_IN_MS = 24 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Returning here keeps super.onReceive from running, so onUpdate is not called and the
        // providers are not restarted by a plain redraw.
        if (TextUtils.isEmpty(action) || AdsProvider.ADS_PROVIDER_ACTION.equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The ids are looked up for this provider class, because a broadcast carries none of
            // them.
            drawAll(context, manager, manager.getAppWidgetIds(new ComponentName(context, AssistantWidget.class)));
            return;
        }
        // Other actions, such as the system's widget update, go to the base class, which
        // dispatches them to onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing comes before the providers start, so a new widget shows whatever is already
        // cached at once.
        drawAll(context, appWidgetManager, appWidgetIds);
        WeatherProvider.getInstance(context).init("widget update").startRecurringTask();
        AdsProvider.getInstance(context).init("widget update").startRecurringTask();
    }

    private void drawAll(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // A failure while building or pushing one id's views is logged, and the loop goes on
            // with the remaining ids. That id keeps its previous content.
            try {
                manager.updateAppWidget(appWidgetId, draw(context));
            } catch (Throwable t) {
                Wrapper.logException(t);
            }
        }
    }

    /**
     * Every id gets identical content. Each click target uses its own request code (1, 2, 3, a
     * package hash, or 100 plus the ad index), so the PendingIntents stay separate.
     */
    private RemoteViews draw(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.assistant_widget);
        views.setOnClickPendingIntent(R.id.widget_clock, eventIntent(context, EventManager.CLOCK_CLICKING_EVENT, null, 1));
        drawWeather(context, views);
        drawRecentApps(context, views);
        drawSuggestedApps(context, views);
        return views;
    }

    private void drawWeather(Context context, RemoteViews views) {
        // The click is set before the null check, so the weather area opens its action even before
        // any weather has been cached.
        views.setOnClickPendingIntent(R.id.weather_click, eventIntent(context, EventManager.WEATHER_CLICKING_EVENT, null, 2));
        WeatherObject weather = WeatherProvider.getInstance(context).getWeatherData();
        if (weather == null) {
            // With no cached weather the texts keep their layout values, which the tests read as
            // an empty city.
            return;
        }
        // The weather API answers in Celsius.
        int celsius = Integer.parseInt(weather.getLocalTemp());
        String temp;
        // An unset preference counts as Celsius. For Fahrenheit, 21 °C gives 21*9 = 189, then
        // 189/5.0 = 37.8, then 69.8, which rounds to 70.
        if (SharedPref.getInstance(context).getString(Constants.TEMP_SIGN, "c").equals("c")) {
            temp = celsius + " " + context.getString(R.string.c);
        } else {
            temp = Math.round(celsius * 9 / 5.0 + 32) + " " + context.getString(R.string.f);
        }
        views.setTextViewText(R.id.weather_city, weather.getCity());
        views.setTextViewText(R.id.weather_temp, temp);
        views.setTextViewText(R.id.weather_status, weather.getWeatherStatus());
        // The drawable is looked up by name, e.g. "weather_02d". A result of 0 means there is no
        // such drawable, and the layout's image stays.
        int icon = ResourcesUtils.getImageResourceId(context, "weather_" + weather.getIcon());
        if (icon != 0) {
            views.setImageViewResource(R.id.weather_icon, icon);
        }
    }

    private void drawRecentApps(Context context, RemoteViews views) {
        // The container starts empty and the message starts hidden, so only the branch taken below
        // decides what shows.
        views.removeAllViews(R.id.recent_apps);
        views.setViewVisibility(R.id.usage_access_message, View.GONE);
        // Without usage access no icons are drawn. The message appears only when
        // RecentsAppsShowingLogicManager allows it.
        if (!UserEnableTaskssUtils.hasUsageAccess(context)) {
            if (RecentsAppsShowingLogicManager.getInstance().showRecentsAppsMessage(context)) {
                views.setViewVisibility(R.id.usage_access_message, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.usage_access_message, eventIntent(context, EventManager.USAGE_ACCESS_CLICKING_EVENT, null, 3));
            }
            return;
        }
        PackageManager pm = context.getPackageManager();
        for (String packageName : recentPackages(context)) {
            // A package whose icon can't be loaded is logged and skipped; the rest are still
            // added.
            try {
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_app_item);
                item.setImageViewBitmap(R.id.app_icon, toBitmap(pm.getApplicationIcon(packageName)));
                // The request code comes from the package name, so each recent app keeps its own
                // PendingIntent, extra included.
                item.setOnClickPendingIntent(R.id.app_icon, eventIntent(context, EventManager.RECENT_APP_CLICKING_EVENT, packageName, packageName.hashCode()));
                views.addView(R.id.recent_apps, item);
            } catch (Throwable t) {
                Wrapper.logException(t);
            }
        }
    }

    /**
     * Launchable apps used in the last day, newest first, without this app.
     */
    private List<String> recentPackages(Context context) {
        // The daily buckets for the last 24 hours can hold several entries for one package, which
        // is why the loop below also checks for duplicates.
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The result is copied into a new list and sorted there.
        List<UsageStats> stats = new ArrayList<>(usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY_IN_MS, now));
        Collections.sort(stats, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats a, UsageStats b) {
                // Comparing b before a puts the most recently used package first.
                return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
            }
        });
        List<String> packages = new ArrayList<>();
        for (UsageStats usage : stats) {
            String packageName = usage.getPackageName();
            // The cap, the same one used for ads, still leaves the loop running but stops
            // additions. In the widget test, eight used packages lose this app and one with no
            // launch intent, leaving six, and the five newest are kept.
            if (packages.size() < Constants.MAX_SUGGESTED_APPS && !packages.contains(packageName)
                    && !packageName.equals(context.getPackageName())
                    && context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    private void drawSuggestedApps(Context context, RemoteViews views) {
        views.removeAllViews(R.id.suggested_apps);
        // Ads are shown in stored order, up to the cap. With six stored, the tests expect five
        // icons.
        List<Ad> ads = DataStoreManager.getInstance(context).getAds();
        for (int i = 0; i < Math.min(ads.size(), Constants.MAX_SUGGESTED_APPS); i++) {
            Ad ad = ads.get(i);
            // A Base64 decoding error is not caught here; it reaches drawAll, which logs it and
            // skips the update.
            byte[] icon = Base64.decode(ad.getBitmap(), Base64.DEFAULT);
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_app_item);
            item.setImageViewBitmap(R.id.app_icon, BitmapFactory.decodeByteArray(icon, 0, icon.length));
            Intent intent = new Intent(context, ShowAdActivity.class);
            // The whole Ad goes in the extra "adData", which ShowAdActivity reads.
            intent.putExtra("adData", ad);
            // Request codes start at 100, which keeps them apart from the fixed codes 1 to 3.
            item.setOnClickPendingIntent(R.id.app_icon, PendingIntent.getActivity(context, 100 + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.addView(R.id.suggested_apps, item);
        }
    }

    /**
     * Opens EventsActivity with the event name as the action. The package extra is added only for
     * recent-app clicks. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier
     * PendingIntent.
     */
    private static PendingIntent eventIntent(Context context, String action, String appPackage, int requestCode) {
        Intent intent = new Intent(context, EventsActivity.class);
        intent.setAction(action);
        if (appPackage != null) {
            intent.putExtra(Constants.APP_PACKAGE, appPackage);
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // Drawables with no intrinsic size report -1. A floor of 1 pixel keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
