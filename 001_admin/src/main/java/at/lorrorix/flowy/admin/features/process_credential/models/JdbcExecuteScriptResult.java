/*
 * Mutable holder for a JDBC script run's outcome: affected row count (starting at zero), result
 * object, success flag and error text.
 */
package at.lorrorix.flowy.admin.features.process_credential.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class JdbcExecuteScriptResult {

    private int affectedRows = 0;

    private Object result;

    private Boolean isSuccess;

    private String error;

}
