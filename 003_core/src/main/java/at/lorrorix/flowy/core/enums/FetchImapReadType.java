/*
 * Selects IMAP messages by read state: read, unread, or all of them.
 */
package at.lorrorix.flowy.core.enums;

public enum FetchImapReadType {

    READ,
    UNREAD,
    ALL
}
