/*
 * Read model of a REST trigger. It adds the URL, HTTP method, basic-auth flag and system flag to
 * the fields that the `Trigger` base takes from the same entity. Both constructors let the base
 * constructor read the entity first, then copy these fields in `init`.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.admin.features.trigger.Trigger;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class TriggerRest extends Trigger {

    private String url;
    private RequestMethodType method;
    private boolean basicAccessAuthentication;
    private Boolean isSystem;

    public TriggerRest(@NonNull final TriggerRestEntity entity) {
        super(entity);
        init(entity);
    }

    public TriggerRest(@NonNull final TriggerRestEntity entity, @NonNull final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    /**
     * `init` is private, so a subclass's own `init` does not replace it, and both run.
     */
    private void init(@NonNull final TriggerRestEntity entity) {
        url = entity.getUrl();
        method = entity.getMethod();
        basicAccessAuthentication = entity.getBasicAccessAuthentication();
        isSystem = entity.isSystem();
    }

}
