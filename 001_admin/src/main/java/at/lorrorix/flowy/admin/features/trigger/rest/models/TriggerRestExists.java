/*
 * Mutable existence-check result: the flag starts false, and the id starts null.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TriggerRestExists {

    private Boolean isExist = false;
    private Long triggerId;

}
