/*
 * Holds the id of a single email, which must not be blank.
 */
package at.lorrorix.flowy.core.models.steps.properties.imap;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
public class EmailIdFilters implements Serializable {

    @NotBlank
    private String emailId;

}
