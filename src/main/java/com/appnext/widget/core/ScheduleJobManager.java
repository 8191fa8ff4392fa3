/*
 * Schedules background work through WorkManager under a tag string, either once after a delay or
 * repeatedly at an interval. Both the delay and the interval are in minutes, and both kinds of
 * work wait for a connected network. Each request carries the tag as input data under the key
 * "work", so the worker can read which tag it was started for. Any earlier work with that tag is
 * cancelled first.
 */
package com.appnext.widget.core;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/*
This class ScheduleJob Manager will set the task to be run in the backround

 */

public class ScheduleJobManager {
    private static ScheduleJobManager mInstance;
    public static ScheduleJobManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ScheduleJobManager.class) {
                if (mInstance == null) {
                    mInstance = new ScheduleJobManager(context);
                }
            }
        }

        return mInstance;
    }

    public ScheduleJobManager(Context context) {
    }

    private static OneTimeWorkRequest oneTimeWorkRequest;



    PeriodicWorkRequest.Builder recurringWorkBuilder;

    public void cancelAllWorkByTag(String event) {
        WorkManager.getInstance().cancelAllWorkByTag(event);
    }

    public void setOneTimeTask(String event, int time, Class clazz) {

        Wrapper.log("setOneTimeTask: " + event + " delay: " + time);
        // Cancelling by tag before enqueuing keeps repeated calls from stacking several pending
        // requests under one tag.
        WorkManager.getInstance().cancelAllWorkByTag(event);


        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("work", event);
        Data data = dataBuilder.build();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();


        // time is a delay in minutes. With time 10, the worker becomes eligible 10 minutes after
        // enqueue and then waits for a connection if none is available.
        oneTimeWorkRequest = new OneTimeWorkRequest.Builder(clazz)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag(event)
                .setInitialDelay(time, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);


    }

    public void setRecurringTask(String workName, int time, Class clazz) {
        WorkManager.getInstance().cancelAllWorkByTag(workName);
        Wrapper.log("setRecurringTask: " + workName);


        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("work", workName);
        Data data = dataBuilder.build();
        // time is the repeat interval in minutes. WorkManager raises intervals below its 15-minute
        // minimum to that minimum, so 5 runs every 15 minutes.
        recurringWorkBuilder =
                new PeriodicWorkRequest.Builder(clazz, //worker class
                        time, //repeating interval
                        TimeUnit.MINUTES) //repeating interval time unit
                        .addTag(workName);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        PeriodicWorkRequest periodicWorkRequest = recurringWorkBuilder.setInputData(data).setConstraints(constraints).build();

        WorkManager.getInstance().enqueue(periodicWorkRequest);
    }
}
