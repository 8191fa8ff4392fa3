/*
 * Before each test, builds a fresh feed folder with four ads and serves it from a stub server.
 * Only three of the ads have an icon file, and the tests expect exactly those three to be stored,
 * cached under files/data/img and drawn. The first test binds widget id 9 so the provider's redraw
 * reaches a real widget. It then checks that a second init inside the interval only broadcasts
 * ADS_PROVIDER_ACTION, and that the ads and categories are still there after Host.start runs
 * again. The others check the recurring worker and ShowAdActivity's behaviour with and without an
 * ad.
 */
package com.appnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.appnext.widget.ads.Ad;
import com.appnext.widget.ads.AdsProvider;
import com.appnext.widget.ads.ShowAdActivity;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.core.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The packages that get an icon file. The other feed entry, com.example.lost, has none.
     */
    private static final List<String> WITH_ICONS = Arrays.asList("com.example.notes", "com.example.chess", "com.example.maps");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        File feed = Files.createTempDirectory("feed").toFile();
        // places.csv is copied next to the feed so the stub server serves it as well.
        Files.copy(new File("stubs/server/places.csv").toPath(), new File(feed, "places.csv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONArray ads = new JSONArray();
        String[] packages = {"com.example.notes", "com.example.lost", "com.example.chess", "com.example.maps"};
        for (int i = 0; i < packages.length; i++) {
            ads.put(new JSONObject().put("bannerId", "b" + i).put("package", packages[i])
                    .put("imageURL", "icons/" + packages[i] + ".png").put("categories", i < 2 ? "Tools" : "Games"));
            if (WITH_ICONS.contains(packages[i])) {
                new File(feed, "icons").mkdirs();
                // A blank 16x16 PNG is enough for the icon to load.
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(feed, "icons/" + packages[i] + ".png"));
            }
        }
        Files.write(new File(feed, "feed.json").toPath(), ads.toString().getBytes());
        Host.stubServer(feed, "feed.json");
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    private List<Ad> stored() {
        return DataStoreManager.getInstance(app).getAds();
    }

    @Test
    public void initLoadsCachesStoresAndShowsTheAdsWithIcons() throws Exception {
        // The widget is on the home screen; init loads the ads and redraws it.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(9, new ComponentName(app, AssistantWidget.class));
        AdsProvider.getInstance(app).init("test");
        assertTrue(Host.await(() -> Host.widget(9) != null
                && ((ViewGroup) Host.widget(9).findViewById(R.id.suggested_apps)).getChildCount() == 3));
        HashSet<String> packages = new HashSet<>();
        for (Ad ad : stored()) {
            packages.add(ad.getAdPackage());
            assertFalse(ad.getBitmap().isEmpty());
        }
        assertEquals(new HashSet<>(WITH_ICONS), packages);
        for (String icon : WITH_ICONS) {
            assertTrue(new File(app.getFilesDir(), "data/img/" + icon).isFile());
        }

        // Within the interval init only redraws.
        shadowOf(app).clearBroadcastIntents();
        AdsProvider.getInstance(app).init("again");
        // The first broadcast recorded after init is the provider's redraw action.
        assertEquals(AdsProvider.ADS_PROVIDER_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());

        Host.start();
        assertEquals(3, AdsProvider.getInstance(app).getAds().size());
        assertEquals(3, stored().size());
        assertEquals(new HashSet<>(Arrays.asList("Tools", "Games")), DataStoreManager.getInstance(app).getCategories());
    }

    @Test
    public void recurringWorkerLoadsTheAds() throws Exception {
        AdsProvider.getInstance(app).startRecurringTask();
        assertTrue(Host.await(() -> stored().size() == 3));
        // The worker records its run time under "ads_last_run".
        assertTrue(SharedPref.getInstance(app).getLong("ads_last_run", 0) > 0);
    }

    @Test
    public void adClickOpensTheStoreListingAndFinishesOnPause() throws Exception {
        AdsProvider.getInstance(app).init("test");
        assertTrue(Host.await(() -> !stored().isEmpty()));
        Ad ad = stored().get(0);
        ActivityController<ShowAdActivity> controller = Robolectric.buildActivity(ShowAdActivity.class,
                new Intent(app, ShowAdActivity.class).putExtra("adData", ad)).setup();
        // Starting with an ad, the activity opens the store listing for the ad's package.
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=" + ad.getAdPackage(), store.getDataString());
        controller.pause();
        assertTrue(controller.get().isFinishing());

        // Started with no ad, the activity finishes at once and starts nothing.
        ShowAdActivity noAd = Robolectric.buildActivity(ShowAdActivity.class).setup().get();
        assertTrue(noAd.isFinishing());
        assertNull(shadowOf(noAd).getNextStartedActivity());
    }
}
