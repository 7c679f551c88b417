/*
 * Pairs a resource type with an action type. SystemResourceService lists these pairs to drive
 * system resource generation.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;

import jakarta.validation.constraints.NotNull;

public record ResourceAction(@NotNull EntityResourceType resourceType, @NotNull EntityActionType actionType) {}
