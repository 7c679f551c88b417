/*
 * Maps the trigger_messaging table as a trigger bound to one process, a messaging service type, a
 * credential name and a FlowyEntity, with the resource role rows tied to it. Both links to other
 * entities load on first access, which needs an open persistence context.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "trigger_messaging")
public class TriggerMessagingEntity extends TriggerBase {

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    @Getter
    @Setter
    private ProcessEntity process;

    /**
     * Stored as the enum constant's name, so renaming a MessagingServiceType constant breaks rows
     * already saved.
     */
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private MessagingServiceType service;

    @Getter
    @Setter
    private String credentialName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entity_id")
    @Getter
    @Setter
    private FlowyEntity entity;

    /**
     * Read-only link to role rows with resource_type TRIGGER_MESSAGING and resource_id equal to
     * this id; it never writes resource_id.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'TRIGGER_MESSAGING'")
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
