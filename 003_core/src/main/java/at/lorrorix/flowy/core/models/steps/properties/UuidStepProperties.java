/*
 * Adds no fields; equality also compares the inherited target properties.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class UuidStepProperties extends TargetObjectProperties {}
