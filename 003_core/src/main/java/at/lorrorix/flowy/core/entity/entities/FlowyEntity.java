package at.lorrorix.flowy.core.entity.entities;

import at.lorrorix.flowy.core.consts.AppConst;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.SQLRestriction;
import org.hibernate.type.SqlTypes;

/**
 * relations is owned from this side with MERGE and PERSIST cascades and orphanRemoval, so removing
 * an element deletes its row on flush. Change that set in place: Hibernate rejects a
 * orphan-removal collection that has been replaced by a new instance. usages is the inverse side,
 * mapped by relation, and has no cascade, so edits to it are not written. resourceRoles and
 * entitySystemPermissionRoles are read-only joins (insertable and updatable are false) with
 * private accessors, meant for queries. New instances default to version 1, priority 64, 32
 * overall executions, 32 executions per instance and maxRequestSize 1024. isGdprRelevant is a
 * Boolean wrapper and can hold null.
 */
@Entity
@Table(name = "entity")
@Getter
@Setter
public class FlowyEntity extends ResourceStatusEntity {

    /**
     * Relations linked to this entity.
     */
    @OneToMany(
            mappedBy = "entity",
            cascade = {CascadeType.MERGE, CascadeType.PERSIST},
            orphanRemoval = true
    )
    private Set<FlowyRelationEntity> relations = new HashSet<>();

    /**
     * Definitions of entity fields.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    @Getter
    @Setter
    private List<FlowyEntityField> fields;

    /**
     * Usages of this entity as a relation in other entities.
     */
    @OneToMany(
            mappedBy = "relation"
    )
    private Set<FlowyRelationEntity> usages = new HashSet<>();

    /**
     * Credential used for authenticated access.
     */
    @Getter
    @Setter
    private String credentialName;

    /**
     * Flag marking entities that contain GDPR-relevant data.
     */
    @Getter
    @Setter
    private Boolean isGdprRelevant = false;

    /**
     * Entity schema version.
     */
    @Getter
    @Setter
    private int version = 1;

    /**
     * Enables basic access authentication for this entity.
     */
    @Getter
    @Setter
    private boolean basicAccessAuthentication;

    /**
     * Defines the priority for entity procedure execution
     */
    @Getter
    @Setter
    private short priority = AppConst.ENTITY_PRIORITY;

    /**
     * Maximum number of simultaneous executions for all process requests of this entity
     */
    @Getter
    @Setter
    private int overallSimultaneousExecutions = AppConst.ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS;

    /**
     * Maximum number of simultaneous executions of process requests per application instance for this entity
     */
    @Getter
    @Setter
    private int simultaneousExecutionsPerInstance = AppConst.ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE;

    /**
     * Maximum size of process request payload
     */
    @Getter
    @Setter
    private int maxRequestSize = AppConst.ENTITY_MAX_REQUEST_SIZE;

    /**
     * Determines whether the execution history of the process is logged
     */
    @Getter
    @Setter
    private boolean processCacheStepLogsEnabled;

    /**
     * Determines whether faulty trigger requests of this entity are logged
     */
    @Getter
    @Setter
    private boolean triggerLogFaultyRequest;

    /**
     * Resource roles related to this entity.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'ENTITY'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

    /**
     * Entity system permission roles related to this entity.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "entity_id", referencedColumnName = "id", insertable = false, updatable = false)
    private Set<EntitySystemPermissionRoleEntity> entitySystemPermissionRoles = new HashSet<>();

}
