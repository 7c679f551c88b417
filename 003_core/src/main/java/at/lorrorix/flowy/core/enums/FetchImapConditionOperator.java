/*
 * Joins several IMAP fetch conditions together with either AND or OR.
 */
package at.lorrorix.flowy.core.enums;

public enum FetchImapConditionOperator {

    AND,
    OR
}
