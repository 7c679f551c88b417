/*
 * Base thread statistics holding the internal-job and HTTP thread counts, which subclasses extend
 * with further groups.
 */
package at.lorrorix.flowy.core.instance.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ThreadsStats {

    private ThreadsCount internalJobs;
    private ThreadsCount http;

}
