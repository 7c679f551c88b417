/*
 * Abstract base for the Jira step field classes, adding no fields of its own.
 */
package at.lorrorix.flowy.core.models.steps.properties.jira;

import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public abstract class JiraStepFields extends TargetObjectProperties {}
