/*
 * Immutable pair of one FlowyEntity and its resource role entities, returned as a single value.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import java.util.List;

public record CreatedEntityAndRoles(FlowyEntity entity, List<ResourceRoleEntity> roles) {}
