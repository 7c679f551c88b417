/*
 * JPA entity in the static_resource table that holds an uploaded file's bytes and content type
 * with an active status and a name. Like SettingEntity, it exposes the resource_role rows granted
 * on it as a read-only set.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.StaticResourceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "static_resource")
public class StaticResourceEntity extends ResourceStatusEntity {

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private StaticResourceType type;

    @Getter
    @Setter
    private byte[] file;

    @Getter
    @Setter
    private String contentType;

    /**
     * Same read-only role link as in SettingEntity, here filtered to resource_type STATIC_RESOURCE
     * so that roles for other resources with the same id are excluded.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'STATIC_RESOURCE'")
    @Getter(lombok.AccessLevel.PRIVATE)
    @Setter(lombok.AccessLevel.PRIVATE)
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();
}
