package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of five mailbox operations, ranging from search to fetching attachments.
 */
public enum ImapAction {

    SEARCH,
    MARK_READ,
    MARK_UNREAD,
    DELETE,
    ATTACHMENTS

}
