/*
 * Runs register on the shared worker thread when the system starts the job, and asks for a
 * rescheduled retry whenever registration fails.
 */
package am.iri.next;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class PushRegistrationJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        PushNotifications.WORK.execute(() -> jobFinished(
                parameters, !PushNotifications.register(this)));
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
