/*
 * Describes an LDAP modify: the entry's DN and the attribute values to apply, both required.
 */
package at.lorrorix.flowy.core.models.steps.properties.ldap;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class LdapModifyFields implements Serializable {

    @NotBlank
    private String dn;

    @NotEmpty
    private List<AttributeValue> attributeValues;
}
