package at.lorrorix.flowy.core.models.steps.properties.ldap;

import jakarta.validation.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Creates the entry at dn with these object classes and attribute values.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class LdapBindFields extends LdapModifyFields {

    @NotEmpty
    private String[] objectClassAttributes;

}
