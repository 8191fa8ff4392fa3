/*
 * Decides whether to show the notice about disabled recent apps, based on a server-supplied JSON
 * rule stored as a string in SharedPref. setRecentsAppsShowingParameters merges each new rule with
 * the stored one, stamping start_time when a rule is adopted. showRecentsAppsMessage reads the
 * stored rule back into ShowRecentsAppsModel and checks state, the hour window since start_time,
 * and the current hour of day. Without usage access and with a valid rule, the notice shows only
 * within hours_from_reset hours of start_time and during the listed hours.
 */
package com.appnext.widget.core;

import android.content.Context;
import android.text.TextUtils;

import com.appnext.widget.core.utils.UserEnableTaskssUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
This Manager is responsible to store the logic that define when we should show
 the user the message that recentApps is disable
 thus the logic is:
 state
 start time
 hours from reset
 hours to show.

 for example message will be shown at:
 1) state = true
 2) 3> (11-8) = hours_from_reset > diff hours from start time
 3) start time < hours to show:


 recetApp logic json format:
                 {
                   "state" : true,
                   "start_time": 455646456,
                   "hours_from_reset" : "3",
                   "hours_to_show" : "1,2,3,4",
                   "reset":1
                 }

 */
public class RecentsAppsShowingLogicManager {

    private static RecentsAppsShowingLogicManager mInstance;

    private static final long HOUR_IN_MS = (1000 * 60 * 60);
    private static final String KEY = "RecentsAppsShowingLogicKey";
    private static final String STATE = "state";
    private static final String START_TIME = "start_time";
    private static final String HOURS_FROM_RESET = "hours_from_reset";
    private static final String HOURS_TO_SHOW = "hours_to_show";
    private static final String RESET = "reset";


    private RecentsAppsShowingLogicManager() {

    }

    public static RecentsAppsShowingLogicManager getInstance() {
        if (mInstance == null) {
            synchronized (RecentsAppsShowingLogicManager.class) {
                if (mInstance == null) {
                    mInstance = new RecentsAppsShowingLogicManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Whole hours elapsed since start, rounded down by integer division, so 2 h 59 min gives 2.
     */
    private long hoursDiffBetweenNowAndOtherDate(long start) {
       return (System.currentTimeMillis() - start) / HOUR_IN_MS;
    }


    /**
     * Writes the rule to SharedPref, first setting start_time to now when save_date is true. A
     * false flag keeps the stored start time, so an open hour window is not restarted.
     */
    private void setTheNewParameters(Context context, JSONObject jsonObject, boolean save_date){
        if (jsonObject == null) {
            return;
        }

        try {
            if(save_date){
                jsonObject.put(START_TIME, System.currentTimeMillis());
            }

            SharedPref.getInstance(context).putString(KEY, jsonObject.toString());
            String jsonString = SharedPref.getInstance(context).getString(KEY, "");
            new JSONObject(jsonString);

        }catch (Throwable t){
            t.printStackTrace();
        }

    }

    public void setRecentsAppsShowingParameters(Context context, JSONObject newJsonObject) {
        if (newJsonObject == null) {
            return;
        }
        String jsonString = SharedPref.getInstance(context).getString(KEY, null);
        try {
            //means that we diden't save the code yet
            if(TextUtils.isEmpty(jsonString)){
                setTheNewParameters(context, newJsonObject, true);
                return;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
            try{
                JSONObject object = new JSONObject(jsonString);
                ShowRecentsAppsModel showRecentsAppsModel = new ShowRecentsAppsModel(object);
                long hours_diff = hoursDiffBetweenNowAndOtherDate(showRecentsAppsModel.getStartTime());
                // Inside the current window, the stored rule and its start time stay and only the
                // new reset value is copied in. For example, a stored start 2 h ago with
                // hours_from_reset 3 keeps the old rule but takes the new reset.
                if(hours_diff < showRecentsAppsModel.getHoursFromReset()){
                    object.put(RESET, newJsonObject.getInt(RESET));
                    setTheNewParameters(context, object, false);
                    return;
                }
            }catch (Throwable t1){
                t1.printStackTrace();
            }
            //recetApp logic json is corrupted so update the saved logic to the new one
            //and save start time.
            try{
                // Reached when the window has closed or a step above failed.
                JSONObject object = new JSONObject(jsonString);
                int newReset = newJsonObject.getInt(RESET);
                int oldReset = object.getInt(RESET);
                //if newReset bigger then oldReset means change should happen with new parameters

                if(newReset > oldReset){
                    setTheNewParameters(context, newJsonObject, true);
                }
            }catch(Throwable t2){
                // If either reset is missing or the stored JSON is unreadable, the new rule is
                // adopted with a fresh start time.
                setTheNewParameters(context, newJsonObject, true);
            }
    }



    public boolean showRecentsAppsMessage(Context context) {

        //if we have permission there is no need to show the message
        if (UserEnableTaskssUtils.hasUsageAccess(context)) {
            return false;
        }
        JSONObject object = null;
        try{

            // An absent rule reads as the empty string, which fails to parse and leaves object
            // null. The model then takes its default values (state false), so the method returns
            // false.
            String jsonString = SharedPref.getInstance(context).getString(KEY, "");
            object = new JSONObject(jsonString);

        }catch (JSONException e){

        }

        ShowRecentsAppsModel showRecentsAppsModel = new ShowRecentsAppsModel(object);
        //means in back end there is no state for recent apps, yet not defined by server
        if(!showRecentsAppsModel.getState()){
            return false;
        }
        else{
            int hoursFromReset = showRecentsAppsModel.getHoursFromReset();
            // A hours_from_reset of zero or less, including a missing value, turns the notice off.
            if(hoursFromReset < 1){
                return false;
            }
            long hours_diff = hoursDiffBetweenNowAndOtherDate(showRecentsAppsModel.getStartTime());
            // The window runs from start_time up to but excluding start_time plus hours_from_reset
            // hours. With 3 and a start 3 h ago the diff is 3, so the notice stops.
            if(hours_diff >= hoursFromReset){
                return false;
            }
            else{
                //check if hour in hour to show
                Calendar cal = Calendar.getInstance();
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                // Compares the local hour 0–23 against the listed hours, so at 14:30 with "1,2,14"
                // it returns true.
                return showRecentsAppsModel.mHoursToShow.contains(currentHour);
            }
        }

    }

    /**
     * Parses a stored rule into fields. Each setter catches its own errors and returns a default
     * (false, 0 or an empty set) when the JSON is null or the key is missing or malformed.
     */
    private class ShowRecentsAppsModel{
        /*
                 {
                   "state" : true,
                   "start_time": ,
                   "hours_from_reset" : "3",
                   "hours_to_show" : "1,2,3,4",
                   "reset":0
                 }
         */

        private Boolean mState;
        private long mStartTime;
        private int mHoursFromReset;
        private int mReset;
        private Set<Integer> mHoursToShow;

        private int getHoursFromReset() {
            return mHoursFromReset;
        }

        private long getStartTime() {
            return mStartTime;
        }

        private Boolean getState() {
            return mState;
        }

        private int setHoursFromReset(JSONObject jsonObject) {
            if(jsonObject == null){
                return 0;
            }
            try{
                // hours_from_reset may arrive as a string such as "3", and org.json's getInt
                // converts numeric strings.
                return  jsonObject.getInt(HOURS_FROM_RESET);
            }
            catch (Throwable t){
                return 0;
            }
        }

        private Set<Integer> setHoursToShow(JSONObject jsonObject) {
            if(jsonObject == null){
                return new HashSet<>();
            }
            try{
                String hoursToShowString = jsonObject.getString(HOURS_TO_SHOW);
                if(TextUtils.isEmpty(hoursToShowString)){
                    return new HashSet<>();
                }
                Set<Integer> hours = new HashSet<>();
                // Splits on commas and trims each part, so "1, 2,3" gives {1,2,3}. A single
                // non-numeric entry makes the parse throw, and the whole set comes back empty.
                String[] temp = hoursToShowString.split(",");
                for (String s: temp
                     ) {
                    int hour = Integer.valueOf(s.trim());
                    hours.add(hour);
                }
                return hours;

            }
            catch (Throwable t){
                return new HashSet<>();}
        }

        private int setReset(JSONObject jsonObject) {
            if(jsonObject == null){
                return 0;
            }
            try{
                return jsonObject.getInt(RESET);
            }
            catch (Throwable t){
                return 0;
            }
        }

        private long setStartTime(JSONObject jsonObject) {
            if(jsonObject == null){
                return 0;
            }
            try{
               return jsonObject.getLong(START_TIME);
            }
            catch (Throwable t){
                return 0;
            }
        }

        private boolean setState(JSONObject jsonObject) {
            if(jsonObject == null){
                return false;
            }
            try{
                return jsonObject.getBoolean(STATE);
            }
            catch (Throwable t){
                return false;
            }
        }

        private ShowRecentsAppsModel(JSONObject jsonObject) {

           this.mState = setState(jsonObject);
           this.mStartTime = setStartTime(jsonObject);
           this.mHoursToShow = setHoursToShow(jsonObject);
           this.mHoursFromReset = setHoursFromReset(jsonObject);
           this.mReset = setReset(jsonObject);
        }
    }
}
