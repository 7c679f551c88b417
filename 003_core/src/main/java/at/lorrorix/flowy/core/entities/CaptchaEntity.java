/*
 * Row of the captcha table pairing a key with its answer, plus an inherited id and createdOn.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "captcha")
public class CaptchaEntity extends CreatableEntity {

    private String key;

    private String answer;

}
