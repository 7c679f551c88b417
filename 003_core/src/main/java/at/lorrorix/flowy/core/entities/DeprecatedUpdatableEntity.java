/*
 * Adds a modification timestamp to the creation-timestamp superclass, which Hibernate refreshes on
 * each update; unlike createdOn, this field also has a setter.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.MappedSuperclass;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

@MappedSuperclass
@Deprecated
@Getter
@Setter
public abstract class DeprecatedUpdatableEntity extends DeprecatedCreatableEntity {

  @UpdateTimestamp
  private Date modifiedOn;
}
