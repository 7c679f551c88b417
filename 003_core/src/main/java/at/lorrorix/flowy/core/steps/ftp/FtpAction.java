/*
 * Lists six kinds of FTP operation: transfer in either direction, listing, deleting, creating
 * directories and renaming.
 */
package at.lorrorix.flowy.core.steps.ftp;

public enum FtpAction {
    DOWNLOAD,
    UPLOAD,
    LIST,
    DELETE,
    MAKE_DIRECTORY,
    RENAME
}
