/*
 * Trigger with only the shared columns; getProcess stays null.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@Table(name = "trigger")
public class TriggerEntity extends TriggerBase {
}
