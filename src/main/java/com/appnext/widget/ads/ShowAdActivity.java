/*
 * Activity without a title bar that passes an ad, sent as a Serializable extra named "adData", to
 * the SDK click controller, which handles opening the store. Any failure while reading or handing
 * over the ad is logged and closes the activity.
 */
package com.appnext.widget.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.appnext.appnextsdk.API.AdsActionsController;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.widget.R;
import com.appnext.widget.core.Wrapper;

public class ShowAdActivity extends Activity {
    AppnextAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try {
            // An extra of another type fails the cast, and the exception lands in the catch below,
            // which finishes the activity.
            Ad ad = (Ad) getIntent().getSerializableExtra("adData");
            new AdsActionsController(this, getString(R.string.placment_id)).adClicked(ad, new AdsActionsController.IMarketCallbacks() {
                @Override
                public void storeOpened() {

                }

                @Override
                public void onError() {

                }
            });
        } catch (Throwable t) {
            Wrapper.logException(t);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (api != null) {
            api.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause closes the activity as soon as another screen, such as the opened
        // store, comes to the front, so it never stays in the back stack.
        finish();
    }
}
