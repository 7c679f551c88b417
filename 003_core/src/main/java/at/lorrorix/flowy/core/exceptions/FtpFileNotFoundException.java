/*
 * Unchecked error with a fixed message for a file that does not exist.
 */
package at.lorrorix.flowy.core.exceptions;

public class FtpFileNotFoundException extends RuntimeException{

    public FtpFileNotFoundException() {
        super("No such file");
    }

}
