/*
 * Card terminal actions covering terminals, transactions, signatures and reports.
 */
package at.lorrorix.flowy.core.enums;

public enum PaymentSensePacAction {

    GET_TERMINALS,
    GET_TERMINAL,
    START_TRANSACTION,
    GET_TRANSACTION,
    SIGNATURE,
    START_REPORT,
    CANCEL_TRANSACTION,
    GET_REPORT
}
