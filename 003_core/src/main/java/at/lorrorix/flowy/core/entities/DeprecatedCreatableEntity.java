/*
 * A mapped superclass that adds a creation timestamp, which Hibernate sets when the entity is
 * first persisted; only a getter is exposed.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.MappedSuperclass;

import java.util.Date;

import lombok.Getter;

import org.hibernate.annotations.CreationTimestamp;

@MappedSuperclass
@Deprecated
@Getter
public abstract class DeprecatedCreatableEntity extends BaseEntity {

  @CreationTimestamp
  private Date createdOn;
}
