package at.lorrorix.flowy.core.models.steps.properties.ldap;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One value of an LDAP attribute; several entries with the same name give a multi-valued
 * attribute.
 */
@Getter
@Setter
@EqualsAndHashCode
public class AttributeValue implements Serializable {

    @NotBlank
    private String name;

    private String value;

}
