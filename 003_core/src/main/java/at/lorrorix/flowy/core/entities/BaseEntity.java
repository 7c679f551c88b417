/*
 * Mapped superclass that gives each subclass entity a Long id, generated by the database identity
 * column on insert. Lombok adds only a getter.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import lombok.Getter;

@Getter
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

}
