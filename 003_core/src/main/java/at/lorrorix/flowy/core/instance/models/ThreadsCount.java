/*
 * A mutable pair of used and available thread counts for one group of threads.
 */
package at.lorrorix.flowy.core.instance.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class ThreadsCount {

    private int used;
    private int available;
}
