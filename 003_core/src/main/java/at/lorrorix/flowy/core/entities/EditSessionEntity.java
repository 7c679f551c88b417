/*
 * Row of edit_session recording which user is editing a resource, identified by resourceId and
 * resourceType together. modifiedOn is refreshed whenever the row changes.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.EditSessionType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@ToString
@Entity
@Table(name = "edit_session")
public class EditSessionEntity extends BaseEntity {

    @UpdateTimestamp
    private OffsetDateTime modifiedOn;

    @Column(name = "resource_id")
    private Long resourceId;

    /**
     * Stored as the constant's name, so renaming an EditSessionType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private EditSessionType resourceType;

    /**
     * Left out of toString so that printing the entity does not load the lazy user.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private UserEntity user;

}
