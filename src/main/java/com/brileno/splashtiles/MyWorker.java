/*
 * Background job that only logs a message and reports success each time WorkManager runs it.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

    public MyWorker(Context mCtx, WorkerParameters mParams) {
        super(mCtx, mParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }

}
