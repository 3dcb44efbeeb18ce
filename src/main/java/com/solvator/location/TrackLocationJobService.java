/*
 * Runs when the system fires the scheduled job: it restarts TrackLocationService in the foreground
 * only if AppUtil.isTracking reports tracking on, then ends the job at once.
 */
package com.solvator.location;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Job that starts the tracking service again while tracking is on.
 */
public class TrackLocationJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (AppUtil.isTracking(getApplicationContext())) {
            startForegroundService(new Intent(getApplicationContext(), TrackLocationService.class));
        }
        // false tells the scheduler the work is already done, so no jobFinished call is expected
        // later.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
