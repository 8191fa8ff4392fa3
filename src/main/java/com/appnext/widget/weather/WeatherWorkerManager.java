/*
 * WorkManager job scheduled by WeatherProvider.startRecurringTask. When its "work" input matches
 * the weather tag it runs init, and it always reports success.
 */
package com.appnext.widget.weather;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.appnext.widget.R;
import com.appnext.widget.core.Wrapper;

public class WeatherWorkerManager extends Worker {

    public WeatherWorkerManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if(getInputData().getString("work").equals(getApplicationContext().getString(R.string.WEATHER_TAG))){
            Wrapper.log(" WorkerManager refresh Weather from Worker");
            // "Worker" is not the language-changed marker, so the refresh-interval check applies.
            WeatherProvider.getInstance(getApplicationContext()).init("Worker");
        }
        return ListenableWorker.Result.success();
    }
}
