/*
 * Empty serializable base type for the action-specific parameter objects held by
 * MongodbStepProperties.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public abstract class MongodbParameters implements Serializable {
}
