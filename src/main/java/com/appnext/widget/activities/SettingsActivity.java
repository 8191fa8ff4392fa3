/*
 * Drives the widget settings screen, which shows and edits the temperature unit and the
 * notifications flag stored in SharedPref. It also opens usage-access settings, two web pages and
 * the store listing, and logs clicks through EventUtils. onCreate wires the views and onResume
 * refreshes the usage-access label. onStop sends a broadcast addressed to AssistantWidget and then
 * finishes the screen. Setup errors are caught and passed to Wrapper.logException rather than
 * crashing.
 */
package com.appnext.widget.activities;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appnext.widget.AssistantWidget;
import com.appnext.widget.R;
import com.appnext.widget.WidgetUtils;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.core.Wrapper;
import com.appnext.widget.core.utils.EventUtils;
import com.appnext.widget.core.utils.UserEnableTaskssUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set when the usage-access row is clicked on Lollipop and later, from
     * WidgetUtils.openSecuritySettings; onPause only touches it when it is non-null.
     */
    private AppOpsManager appOps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try, so an exception part-way through, such as a missing
        // view, leaves the later rows without listeners and is only logged.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.settings_activity);

            Toolbar toolbar = findViewById(R.id.toolBar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Below Lollipop the usage-access row is hidden, and its click handler checks the
            // version again, so the settings call never runs there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.usage_access_click).setVisibility(View.GONE);
            }
            findViewById(R.id.usage_access_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        appOps = WidgetUtils.openSecuritySettings(v.getContext(), SettingsActivity.class);
                    }
                }
            });

            // Temperature
            final TextView temperatureSign = findViewById(R.id.temperature_sign);
            // A missing "tempSign" value reads as "c", so Celsius is the default; any stored value
            // other than "c" is shown as Fahrenheit.
            if (SharedPref.getInstance(this).getString("tempSign", "c").equals("c")) {
                temperatureSign.setText("C°");
            } else {
                temperatureSign.setText("F°");
            }
            findViewById(R.id.actions_temp_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                    String cel = getString(R.string.celsius);
                    String fah = getString(R.string.fahrenheit);

                    String[] types = {cel, fah};

                    // Preselects the dialog row from the stored unit: index 0 is Celsius and index
                    // 1 is Fahrenheit, matching the order of types.
                    int checkedItem;
                    if (SharedPref.getInstance(SettingsActivity.this).getString("tempSign", "c").equals("c")) {
                        checkedItem = 0;
                    } else {
                        checkedItem = 1;
                    }
                    builder.setSingleChoiceItems(types, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves "c" for row 0 and "f" for any other row, sends a broadcast
                            // addressed to AssistantWidget, then updates the label before
                            // dismissing the dialog.
                            SharedPref.getInstance(SettingsActivity.this).putString("tempSign", which == 0 ? "c" : "f");
                            sendBroadcast(new Intent(SettingsActivity.this, AssistantWidget.class));
                            if (which == 0) {
                                temperatureSign.setText(R.string.c);
                            } else {
                                temperatureSign.setText(R.string.f);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            });

            notificationsSwitch = findViewById(R.id.actions_notifications_switch);
            // Notifications default to enabled when no value has been stored yet.
            notificationsSwitch.setChecked(SharedPref.getInstance(getApplicationContext()).getBoolean("notifications_enabled", true));
            // Tapping the switch itself has already flipped it, so switchClicked(true) only saves
            // the state; tapping the surrounding row passes false so the switch is toggled first.
            notificationsSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchClicked(true);
                }
            });
            findViewById(R.id.actions_notifications_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchClicked(false);
                }
            });

            findViewById(R.id.about_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EventUtils.sendEvent(v.getContext(), "About ", "clicked", true);
                        Uri _uri = Uri.parse("https://www.widgetmaker.example/privacy_policy/index.html?z=72815337");

                        Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(_intent);
                    } catch (Throwable t) {
                        Wrapper.logException(t);
                    }
                }
            });
            findViewById(R.id.privacy_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EventUtils.sendEvent(v.getContext(), "Terms", "clicked", true);

                        Uri _uri = Uri.parse("http://www.widgetmaker.example/policy/");

                        Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(_intent);
                    } catch (Throwable t) {
                        Wrapper.logException(t);
                    }
                }
            });
            // The update row stays hidden unless the stored "app_ver_update" value exceeds 2; with
            // no value, the default of 1 keeps it hidden.
            if (SharedPref.getInstance(SettingsActivity.this).getInt("app_ver_update", 1) > 2) {
                findViewById(R.id.update_item).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.updates_click).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventUtils.sendEvent(v.getContext(), "Update", "clicked", true);
                    // Opens the store listing for this app's own package through a market: URI; if
                    // no activity can handle it, the exception is logged instead of crashing.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(i);
                    } catch (Throwable t) {
                        Wrapper.logException(t);
                    }
                }
            });

        } catch (Throwable t) {
            Wrapper.logException(t);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appOps != null) {
            appOps.stopWatchingMode(new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {

                }
            });
        }
    }


    private void updateEnabledActions() {
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // updateWidgetStatus and updateEnabledActions have empty bodies, so only the
            // usage-access label changes here; refreshing on resume picks up a grant made in
            // system settings while the screen was paused.
            updateWidgetStatus();
            updateUsageAccess();
            updateEnabledActions();
        } catch (Throwable throwable) {
            Wrapper.logException(throwable);
        }
    }

    private void updateUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView secondText = findViewById(R.id.usage_access);
            // Shows on or off from UserEnableTaskssUtils.hasUsageAccess; on versions before
            // Lollipop the label is left untouched.
            if (UserEnableTaskssUtils.hasUsageAccess(SettingsActivity.this)) {
                secondText.setText(R.string.on);
            } else {
                secondText.setText(R.string.off);
            }
        }
    }

    private void updateWidgetStatus() {
    }

    /**
     * clickedOnSwitch tells whether Android already toggled the switch; for row clicks it is
     * toggled here, so both paths read the same new state. That state is then saved and reported
     * both as a plain event and as a property event.
     */
    private void switchClicked(boolean clickedOnSwitch) {
        if (!clickedOnSwitch) {
            notificationsSwitch.toggle();
        }

        boolean isChecked = notificationsSwitch.isChecked();
        SharedPref.getInstance(getApplicationContext()).putBoolean("notifications_enabled", isChecked);
        EventUtils.sendEvent(getApplicationContext(), "Action notifications", "Action notification enabled", isChecked);
        EventUtils.sendPropertyEvent(getApplicationContext(), "Action notification enabled", isChecked);
    }

    private Switch notificationsSwitch;

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the screen leaves the foreground, so the widget is notified of saved
        // changes and the screen is finished; coming back later creates a new instance.
        sendBroadcast(new Intent(getApplicationContext(), AssistantWidget.class));
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }
}
