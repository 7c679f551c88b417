/*
 * Holds the JPA static metamodel of TriggerMessagingEntity, adding its attributes to those
 * inherited from TriggerBase_. The string constants name the attributes for string-based queries;
 * the volatile handles are set by the persistence provider when it starts and are null before
 * that.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerMessagingEntity.class)
public abstract class TriggerMessagingEntity_ extends TriggerBase_ {

    public static final String PROCESS = "process";
    public static final String RESOURCE_ROLES = "resourceRoles";
    public static final String SERVICE = "service";
    public static final String CREDENTIAL_NAME = "credentialName";
    public static final String ENTITY = "entity";

    /**
     * process and entity are singular attributes although they point to other entities, so a
     * criteria join on either yields at most one row per trigger.
     */
    public static volatile SingularAttribute<TriggerMessagingEntity, ProcessEntity> process;
    public static volatile SetAttribute<TriggerMessagingEntity, ResourceRoleEntity> resourceRoles;
    public static volatile SingularAttribute<TriggerMessagingEntity, MessagingServiceType> service;
    public static volatile SingularAttribute<TriggerMessagingEntity, String> credentialName;
    public static volatile EntityType<TriggerMessagingEntity> class_;
    public static volatile SingularAttribute<TriggerMessagingEntity, FlowyEntity> entity;

}
