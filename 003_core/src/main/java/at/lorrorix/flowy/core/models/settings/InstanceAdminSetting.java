/*
 * Holds the instance-wide cap on HTTP threads, which is 10 unless the int constructor or the
 * setter changes it.
 */
package at.lorrorix.flowy.core.models.settings;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class InstanceAdminSetting {

    private int maxHttpThreads = 10;

    public InstanceAdminSetting(final int maxHttpThreads) {
        this.maxHttpThreads = maxHttpThreads;
    }

    public InstanceAdminSetting() {
    }

}
