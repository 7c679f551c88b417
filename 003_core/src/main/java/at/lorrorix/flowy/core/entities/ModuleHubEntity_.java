/*
 * Static JPA metamodel for ModuleHubEntity, whose attribute fields the persistence provider sets
 * at startup. It gives criteria queries typed paths to hub entries, their JSON contents and the
 * creating user.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.exports.ResourcesExport;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;

@StaticMetamodel(ModuleHubEntity.class)
public abstract class ModuleHubEntity_ extends ResourceEntity_ {

    public static final String CREATED_BY = "createdBy";
    public static final String MODULE_VERSION = "moduleVersion";
    public static final String RESOURCES = "resources";
    public static final String DESCRIPTIONS = "descriptions";
    public static final String HUB_VERSION = "hubVersion";

    /**
     * A singular attribute to UserEntity, so criteria code can join through it to filter hub
     * entries by their creator.
     */
    public static volatile SingularAttribute<ModuleHubEntity, UserEntity> createdBy;
    public static volatile SingularAttribute<ModuleHubEntity, String> moduleVersion;
    public static volatile SingularAttribute<ModuleHubEntity, ResourcesExport> resources;
    public static volatile EntityType<ModuleHubEntity> class_;
    public static volatile SingularAttribute<ModuleHubEntity, List<ModuleDescription>> descriptions;
    /**
     * Declared as Integer because metamodel attributes use the boxed type of the entity's
     * primitive int field.
     */
    public static volatile SingularAttribute<ModuleHubEntity, Integer> hubVersion;
}
