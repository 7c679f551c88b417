/*
 * Request body carrying the script text to execute against a JDBC credential.
 */
package at.lorrorix.flowy.admin.features.process_credential.requests;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ExecuteJdbcScriptRequest {

    /**
     * Rejects a null or empty string, but whitespace-only text passes.
     */
    @NotEmpty
    private String script;

}
