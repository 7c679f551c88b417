/*
 * The tasks the CLI can run, one per run, chosen through flowy.command.
 */
package at.lorrorix.flowy.cli.enums;

public enum Command {

    EXPORT_MODULE,
    IMPORT_MODULE,
    EXPORT_RESOURCE,
    INSERT_IMPORT_RESOURCE,
    UPDATE_IMPORT_RESOURCE,
    ENCRYPT,
    DECRYPT,
    UPDATE_FRONTEND_SETTING;
}
