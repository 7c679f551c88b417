/*
 * JPA entity mapped to table history, with creation fields inherited from
 * DeprecatedCreatableEntity. The resource is referenced only by the plain columns resourceId and
 * resourceType, not by a foreign key, and its name is copied into resourceName. So an entry is not
 * tied to the resource's row.
 */
package at.lorrorix.flowy.core.history.entities;

import at.lorrorix.flowy.core.entities.DeprecatedCreatableEntity;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One change of a resource: who did what, and a snapshot of the resource as a JSON map.
 */
@Entity
@Table(name = "history")
@Getter
@Setter
public class HistoryEntity extends DeprecatedCreatableEntity {

    /**
     * Null once the user is deleted; the entry stays.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private UserEntity user;

    /**
     * Stored as the constant name in a column named action.
     */
    @Enumerated(EnumType.STRING)
    private HistoryAction action;

    @Column(name = "resource_id")
    private Long resourceId;

    @Column(name = "resource_type")
    @Enumerated(EnumType.STRING)
    private ResourceType resourceType;

    @Column(name = "resource_name")
    private String resourceName;

    /**
     * Hibernate maps this map to a JSON column, serialising it on write and parsing it on read.
     * Nested values come back as maps and lists.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> resource;
}
