/*
 * Static JPA metamodel for FlowyEntity, used to build type-checked criteria queries and paths over
 * its columns and relations. The String constants carry the same attribute names for string-based
 * APIs. The volatile static fields hold typed handles that the JPA provider fills in when the
 * persistence unit starts, and they are null before that. Attributes declared on
 * ResourceStatusEntity are reached through the inherited ResourceStatusEntity_.
 */
package at.lorrorix.flowy.core.entity.entities;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;

/**
 * The StaticMetamodel annotation binds this class to FlowyEntity, so the provider knows which
 * entity's attributes to place in these fields.
 */
@StaticMetamodel(FlowyEntity.class)
public abstract class FlowyEntity_ extends ResourceStatusEntity_ {


    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#maxRequestSize
     **/
    public static final String MAX_REQUEST_SIZE = "maxRequestSize";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#entitySystemPermissionRoles
     **/
    public static final String ENTITY_SYSTEM_PERMISSION_ROLES = "entitySystemPermissionRoles";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#resourceRoles
     **/
    public static final String RESOURCE_ROLES = "resourceRoles";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#triggerLogFaultyRequest
     **/
    public static final String TRIGGER_LOG_FAULTY_REQUEST = "triggerLogFaultyRequest";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#basicAccessAuthentication
     **/
    public static final String BASIC_ACCESS_AUTHENTICATION = "basicAccessAuthentication";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#overallSimultaneousExecutions
     **/
    public static final String OVERALL_SIMULTANEOUS_EXECUTIONS = "overallSimultaneousExecutions";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#priority
     **/
    public static final String PRIORITY = "priority";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#version
     **/
    public static final String VERSION = "version";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#simultaneousExecutionsPerInstance
     **/
    public static final String SIMULTANEOUS_EXECUTIONS_PER_INSTANCE = "simultaneousExecutionsPerInstance";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#isGdprRelevant
     **/
    public static final String IS_GDPR_RELEVANT = "isGdprRelevant";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#processCacheStepLogsEnabled
     **/
    public static final String PROCESS_CACHE_STEP_LOGS_ENABLED = "processCacheStepLogsEnabled";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#usages
     **/
    public static final String USAGES = "usages";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#relations
     **/
    public static final String RELATIONS = "relations";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#fields
     **/
    public static final String FIELDS = "fields";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyEntity#credentialName
     **/
    public static final String CREDENTIAL_NAME = "credentialName";

    /**
     * The primitive int, short and boolean fields of FlowyEntity appear here as Integer, Short and
     * Boolean, because generic type parameters cannot be primitives.
     */
    public static volatile SingularAttribute<FlowyEntity, Integer> maxRequestSize;
    /**
     * resourceRoles and entitySystemPermissionRoles have private accessors on the entity, but
     * these SetAttribute handles still let criteria queries join them, for example to filter
     * entities by role.
     */
    public static volatile SetAttribute<FlowyEntity, EntitySystemPermissionRoleEntity> entitySystemPermissionRoles;
    public static volatile SetAttribute<FlowyEntity, ResourceRoleEntity> resourceRoles;
    public static volatile SingularAttribute<FlowyEntity, Boolean> triggerLogFaultyRequest;
    public static volatile SingularAttribute<FlowyEntity, Boolean> basicAccessAuthentication;
    public static volatile SingularAttribute<FlowyEntity, Integer> overallSimultaneousExecutions;
    public static volatile SingularAttribute<FlowyEntity, Short> priority;
    public static volatile SingularAttribute<FlowyEntity, Integer> version;
    public static volatile SingularAttribute<FlowyEntity, Integer> simultaneousExecutionsPerInstance;
    public static volatile SingularAttribute<FlowyEntity, Boolean> isGdprRelevant;
    public static volatile SingularAttribute<FlowyEntity, Boolean> processCacheStepLogsEnabled;
    /**
     * usages and relations both target FlowyRelationEntity from opposite ends: relations are the
     * rows whose entity is this one, and usages are the rows whose relation points here.
     */
    public static volatile SetAttribute<FlowyEntity, FlowyRelationEntity> usages;
    public static volatile SetAttribute<FlowyEntity, FlowyRelationEntity> relations;
    /**
     * fields is a single JSON column holding the whole list, so it is a SingularAttribute of List
     * rather than a collection attribute and cannot be joined.
     */
    public static volatile SingularAttribute<FlowyEntity, List<FlowyEntityField>> fields;
    public static volatile SingularAttribute<FlowyEntity, String> credentialName;
    /**
     * class_ is the provider's EntityType for FlowyEntity, used for metamodel lookups beyond the
     * individual attributes.
     */
    public static volatile EntityType<FlowyEntity> class_;

}
