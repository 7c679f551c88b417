/*
 * Ties each constant to a lowercase string that the Lombok getter getValue returns, so SFTP gives
 * "sftp".
 */
package at.lorrorix.flowy.core.enums.steps;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ChanelType {

    SFTP("sftp"),
    EXEC("exec");

    private final String value;

}
