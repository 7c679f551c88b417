/*
 * Describes a relation of a field: a required type, an optional id, and an optional nested target
 * EntityRequest.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.core.entity.enums.RelationType;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class RelationRequest {
    private Long id;

    @NotNull
    private RelationType type;

    private EntityRequest entity;

}
