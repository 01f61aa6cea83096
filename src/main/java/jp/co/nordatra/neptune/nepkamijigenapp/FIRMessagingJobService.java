/*
 * Scheduled job service that only logs when started and reports no outstanding work.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

public class FIRMessagingJobService extends JobService {
    private static final String TAG = FIRMessagingJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.v(TAG, "Performing long running task in scheduled job");

        boolean needsUpdate = false;

        // Returning false tells the dispatcher the job is already finished, so it never needs to
        // call jobFinished.
        return needsUpdate;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // False asks the dispatcher not to reschedule a job that was stopped.
        return false;
    }
}
