/*
 * Static metamodel for type-safe Criteria queries on HistoryEntity. The String constants hold
 * attribute names and the SingularAttribute fields hold typed paths. Inherited creation attributes
 * come from DeprecatedCreatableEntity_.
 */
package at.lorrorix.flowy.core.history.entities;

import at.lorrorix.flowy.core.entities.DeprecatedCreatableEntity_;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Map;

/**
 * JPA static metamodel of HistoryEntity; the provider fills the volatile fields at startup.
 */
@StaticMetamodel(HistoryEntity.class)
public abstract class HistoryEntity_ extends DeprecatedCreatableEntity_ {

    /**
     * Each constant must match the HistoryEntity field name exactly, because attributes are
     * resolved by name.
     */
    public static final String USER = "user";
    public static final String ACTION = "action";
    public static final String RESOURCE_ID = "resourceId";
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESOURCE_NAME = "resourceName";
    public static final String RESOURCE = "resource";

    /**
     * These fields stay null until the persistence unit has started. Reading them earlier, for
     * example in a static initializer, gives null paths.
     */
    public static volatile SingularAttribute<HistoryEntity, UserEntity> user;
    public static volatile SingularAttribute<HistoryEntity, HistoryAction> action;
    public static volatile SingularAttribute<HistoryEntity, Long> resourceId;
    public static volatile SingularAttribute<HistoryEntity, ResourceType> resourceType;
    public static volatile SingularAttribute<HistoryEntity, String> resourceName;
    public static volatile SingularAttribute<HistoryEntity, Map<String, Object>> resource;
    /**
     * class_ is the entity type of HistoryEntity itself.
     */
    public static volatile EntityType<HistoryEntity> class_;
}
