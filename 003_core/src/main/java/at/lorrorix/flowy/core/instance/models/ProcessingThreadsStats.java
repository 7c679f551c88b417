/*
 * Thread statistics for a processing instance. The constructor passes the internal-job and HTTP
 * counts to the base class and keeps the processing and email counts here.
 */
package at.lorrorix.flowy.core.instance.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ProcessingThreadsStats extends ThreadsStats {

    private ThreadsCount processing;
    private ThreadsCount emails;

    public ProcessingThreadsStats(
            final ThreadsCount internalJobs,
            final ThreadsCount http,
            final ThreadsCount processing,
            final ThreadsCount emails
    ) {
        super(internalJobs, http);
        this.processing = processing;
        this.emails = emails;
    }

}
