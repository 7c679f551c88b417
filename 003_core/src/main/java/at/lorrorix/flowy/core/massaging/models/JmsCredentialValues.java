/*
 * Connection settings for a JMS endpoint, with bean-validation constraints that take effect only
 * when an instance is validated; user name and password are optional.
 */
package at.lorrorix.flowy.core.massaging.models;

import at.lorrorix.flowy.core.enums.DestinationType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class JmsCredentialValues {

    @NotBlank
    private String uri;

    private String username;
    private String password;

    @NotNull
    private DestinationType destinationType;

    @NotBlank
    private String destinationName;

}
