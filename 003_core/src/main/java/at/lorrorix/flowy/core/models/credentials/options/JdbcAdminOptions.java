/*
 * Holds a single admin option flag as a Lombok bean with accessors for queryConsole.
 */
package at.lorrorix.flowy.core.models.credentials.options;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JdbcAdminOptions {
    private boolean queryConsole;
}
