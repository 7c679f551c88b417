package at.lorrorix.flowy.core.models.steps;

import java.io.Serializable;

/**
 * Marker interface for step properties.
 */
public interface StepProperties extends Serializable {

}
