package at.lorrorix.flowy.core.entity.entities;

import at.lorrorix.flowy.core.entities.UpdatableEntity;
import at.lorrorix.flowy.core.entity.enums.RelationType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * This side owns the join columns for both entity and relation. FlowyEntity.relations and usages
 * are mappedBy, so links persist only when set here.
 */
@Entity
@Table(name = "entity_relation")
@Getter
@Setter
public class FlowyRelationEntity extends UpdatableEntity {

    /**
     * Name of the entity field that holds this relation.
     */
    private String field;

    /**
     * The entity owning this relation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private FlowyEntity entity;

    /**
     * The related entity referenced by this relation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private FlowyEntity relation;

    /**
     * Type of the relation.
     */
    @Enumerated(EnumType.STRING)
    private RelationType type;

}
