/*
 * Static JPA metamodel for ModuleEntity, filled by the persistence provider when the persistence
 * unit starts. Criteria queries use its typed attributes to filter modules by version, load
 * settings or remote id and to join to resource roles.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceName;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;

@StaticMetamodel(ModuleEntity.class)
public abstract class ModuleEntity_ extends ResourceEntity_ {

    /**
     * The constants must stay equal to the entity's field names for string-based query paths.
     */
    public static final String RESOURCE_ROLES = "resourceRoles";
    public static final String RESOURCES = "resources";
    public static final String LOAD_CREDENTIAL_NAME = "loadCredentialName";
    public static final String DESCRIPTIONS = "descriptions";
    public static final String VERSION = "version";
    public static final String LOAD_DIRECTION = "loadDirection";
    public static final String REMOTE_ID = "remoteId";

    public static volatile SetAttribute<ModuleEntity, ResourceRoleEntity> resourceRoles;
    /**
     * The JSON lists are modelled as singular attributes holding a whole List, so criteria code
     * treats each list as one value rather than joining into its elements.
     */
    public static volatile SingularAttribute<ModuleEntity, List<ResourceName>> resources;
    public static volatile SingularAttribute<ModuleEntity, String> loadCredentialName;
    public static volatile EntityType<ModuleEntity> class_;
    public static volatile SingularAttribute<ModuleEntity, List<ModuleDescription>> descriptions;
    public static volatile SingularAttribute<ModuleEntity, String> version;
    public static volatile SingularAttribute<ModuleEntity, ModuleLoadDirection> loadDirection;
    public static volatile SingularAttribute<ModuleEntity, Long> remoteId;

}
