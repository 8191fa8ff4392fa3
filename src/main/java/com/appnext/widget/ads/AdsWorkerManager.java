/*
 * Background work task that starts an ad refresh through AdsProvider.init, tagged "Worker", when
 * its "work" input equals the ads tag string. It reports success every time, because init only
 * posts the refresh and returns.
 */
package com.appnext.widget.ads;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.appnext.widget.R;
import com.appnext.widget.core.Wrapper;

public class AdsWorkerManager extends Worker {

    public AdsWorkerManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String msg = getInputData().getString("work");
        if (msg.equals(getApplicationContext().getString(R.string.ADS_TAG))) {
            Wrapper.log(" AdsWorkerManager refresh ads ");
            AdsProvider.getInstance(getApplicationContext()).init("Worker");
        }
        return ListenableWorker.Result.success();
    }

}
