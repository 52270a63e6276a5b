/*
 * Runs a persisted background job that asks the app's shared transfer manager to resume history
 * transfers. It finishes the job when the manager's callback fires, then schedules another job if
 * transfers are still active.
 */
package am.iri.next;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DeviceHistoryResumeJob extends JobService {
    private JobParameters current;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        DeviceHistoryTransfers transfers = ((NextApplication) getApplication()).historyTransfers;
        transfers.resumeInBackground(() -> {
            // Ignores a callback that belongs to a job the system already stopped or replaced.
            if (current != parameters) return;
            current = null;
            jobFinished(parameters, false);
            ((NextApplication) getApplication()).historyTransfers.scheduleResumeIfNeeded();
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) current = null;
        return true;
    }
}
