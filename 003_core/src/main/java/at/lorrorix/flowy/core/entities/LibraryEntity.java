/*
 * JPA entity for the library table that stores an artifact as bytes with its filename, size, type
 * and GDPR flag.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.LibraryType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "library")
@Getter
@Setter
public class LibraryEntity extends ResourceStatusEntity {

    private byte[] artifact;

    private Boolean isGdprRelevant = false;

    @Enumerated(EnumType.STRING)
    private LibraryType type;

    private Long size;

    private String filename;

    /**
     * The role table is joined on resource_id and narrowed to LIBRARY rows. Because insertable and
     * updatable are off and the accessors are private, this entity never writes the set and mostly
     * reaches it through query joins.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction(value = "resource_type = 'LIBRARY'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
