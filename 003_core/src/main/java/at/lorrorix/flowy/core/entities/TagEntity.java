/*
 * JPA entity in the tag table whose name_ci column holds a normalized copy of the name for
 * case-insensitive uniqueness.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(
        name = "tag",
        uniqueConstraints = {
                @UniqueConstraint(name = "uk_tag_name_ci", columnNames = "name_ci")
        }
)
public class TagEntity extends UpdatableEntity {

    @Getter
    @Setter
    @Column(name = "name", nullable = false, length = 64)
    private String name;

    @Getter
    @Setter
    @Column(name = "name_ci", nullable = false, length = 64)
    private String nameCi;

    // Runs before each insert and update, so nameCi follows name trimmed and lower-cased. For
    // example, "  Billing " stores "billing", and the unique constraint then rejects "BILLING". A
    // null name leaves nameCi null, which its nullable = false mapping disallows.
    @PrePersist
    @PreUpdate
    void syncNameCi() {
        nameCi = name == null ? null : name.trim().toLowerCase();
    }
}
