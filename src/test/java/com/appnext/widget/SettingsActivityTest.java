/*
 * Opens SettingsActivity the way the app does, through MockActivity, and exercises its rows by
 * clicking views. Each check compares the shown value with the one stored in SharedPref, so a
 * click must change both together. The rows covered are the temperature unit dialog, the
 * notifications toggle, the update row, the about and privacy links, and leaving the screen. The
 * controller field keeps the last launched activity's lifecycle, so a test can pause and stop it
 * afterwards.
 */
package com.appnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appnext.widget.activities.MockActivity;
import com.appnext.widget.activities.SettingsActivity;
import com.appnext.widget.core.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Host.start clears the cached SharedPref instance, so prefs() below returns one bound to
        // this test's application.
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    /**
     * Set by launch and holding only the most recent launch; tests use it to drive pause and stop
     * on that same activity.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * MockActivity must start SettingsActivity and finish. The intent it started then builds the
     * real screen, so any extras it carries reach SettingsActivity as they would in the app.
     */
    private SettingsActivity launch() {
        Activity mock = Robolectric.buildActivity(MockActivity.class).setup().get();
        Intent settings = shadowOf(mock).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(mock.isFinishing());
        controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        return controller.get();
    }

    /**
     * Reads the same SharedPref singleton that the activity's clicks write to, so assertions see
     * the stored values.
     */
    private SharedPref prefs() {
        return SharedPref.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unitDialogStoresAndShowsTheUnit() {
        SettingsActivity activity = launch();
        TextView sign = activity.findViewById(R.id.temperature_sign);
        // With nothing stored, the unit shows as Celsius.
        assertEquals("C°", sign.getText().toString());

        activity.findViewById(R.id.actions_temp_click).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers two units; item 1 is Fahrenheit, stored as "f", and the read defaults
        // to "c" so a missing key would fail.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        // Runs what the item click posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("f", prefs().getString("tempSign", "c"));
        assertEquals("F°", sign.getText().toString());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.actions_temp_click).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening checks the stored choice, position 1 here.
        assertEquals(1, again.getListView().getCheckedItemPosition());
        shadowOf(again.getListView()).performItemClick(0);
        // Item 0 switches back to "c"; the default in this read is "f", so the assertion cannot
        // pass on an absent key.
        assertEquals("c", prefs().getString("tempSign", "f"));
        assertEquals("C°", sign.getText().toString());
    }

    @Test
    public void notificationsToggleByRowAndSwitch() {
        SettingsActivity activity = launch();
        Switch notificationsSwitch = activity.findViewById(R.id.actions_notifications_switch);
        // Notifications start enabled.
        assertTrue(notificationsSwitch.isChecked());

        // Clicking the row flips the switch and stores false. Clicking the switch itself then
        // restores true, and each read uses the opposite default so an absent key fails.
        activity.findViewById(R.id.actions_notifications_click).performClick();
        assertFalse(notificationsSwitch.isChecked());
        assertFalse(prefs().getBoolean("notifications_enabled", true));

        notificationsSwitch.performClick();
        assertTrue(notificationsSwitch.isChecked());
        assertTrue(prefs().getBoolean("notifications_enabled", false));
    }

    @Test
    public void updateRowShowsOnlyAboveTwoAndOpensTheStore() {
        // The row depends on the stored app_ver_update: 2 keeps it hidden and 3 shows it, so only
        // values above two reveal it.
        prefs().putInt("app_ver_update", 2);
        assertEquals(View.GONE, launch().findViewById(R.id.update_item).getVisibility());

        prefs().putInt("app_ver_update", 3);
        // A second launch reads the new value.
        SettingsActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_item).getVisibility());
        activity.findViewById(R.id.updates_click).performClick();
        // The store link is a market URI built from this package's id.
        assertEquals("market://details?id=com.appnext.widget", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutAndPrivacyOpenTheirPages() {
        SettingsActivity activity = launch();
        activity.findViewById(R.id.about_click).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // About opens a VIEW intent whose URL contains privacy_policy, while the privacy row's URL
        // ends in /policy/.
        assertTrue(about.getDataString().contains("privacy_policy"));

        activity.findViewById(R.id.privacy_click).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/policy/"));
    }

    @Test
    public void upArrowLeavesAndLeavingRedrawsTheWidget() {
        SettingsActivity activity = launch();
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
        // Cleared after finishing, so the first recorded broadcast is the one sent while the
        // activity pauses and stops.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        controller.pause().stop();
        assertEquals(AssistantWidget.class.getName(),
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getComponent().getClassName());
    }
}
