/*
 * Adds no fields: reuses SourceTarget's fields as step properties.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

public final class EscCharsProperties extends SourceTarget implements StepProperties {

}
