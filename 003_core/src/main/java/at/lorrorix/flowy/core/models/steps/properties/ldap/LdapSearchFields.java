/*
 * Holds the settings for an LDAP search step, where only targetObject and filter are required.
 */
package at.lorrorix.flowy.core.models.steps.properties.ldap;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class LdapSearchFields implements Serializable {

    /**
     * Must look like $.user.groups: a literal "$." then word characters or dots; NotNull is needed
     * because Pattern lets null pass.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    private String dn;

    @NotBlank
    private String filter;

    private String searchKey;
}
