/*
 * Stored in table tag_assignment with a foreign key tag_id. The resource side has no foreign key,
 * only an id and a type, so one table serves every resource type.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Links a tag to a resource, identified by objectId together with resourceType.
 */
@Entity
@Table(name = "tag_assignment")
@Getter
@Setter
public class TagAssignmentEntity extends UpdatableEntity {

    /**
     * Lazy: the tag is loaded only when it is accessed, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tag_id")
    private TagEntity tag;

    @Column(name = "object_id")
    private Long objectId;

    /**
     * Stored as the constant name, so renaming a ResourceType constant orphans existing rows.
     */
    @Column(name = "resource_type")
    @Enumerated(EnumType.STRING)
    private ResourceType resourceType;
}
