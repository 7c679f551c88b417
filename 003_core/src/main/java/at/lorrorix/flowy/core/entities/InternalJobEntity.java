/*
 * JPA entity persisted to the internal_job table, with its identity inherited from BaseEntity.
 * Lombok adds getters and setters for type, status, instance id, heartbeat, and start and finish
 * times.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.InternalJobStatus;
import at.lorrorix.flowy.core.enums.InternalJobType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "internal_job")
@Getter
@Setter
public class InternalJobEntity extends BaseEntity {

    /**
     * Stored as the enum constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(value = EnumType.STRING)
    private InternalJobType type;

    @Enumerated(value = EnumType.STRING)
    private InternalJobStatus status;

    private String instanceId;

    private OffsetDateTime heartbeat;

    private OffsetDateTime started;

    private OffsetDateTime finished;
}
