/*
 * Payment API actions: token handling, payment details, resume, cross-reference, and payment
 * methods.
 */
package at.lorrorix.flowy.core.enums;

public enum PaymentSenseConnectEAction {

    ACCESS_TOKEN,
    PAYMENT_DETAILS,
    RESUME_PAYMENT,
    CROSS_REFERENCE_PAYMENT,
    REVOKE_ACCESS_TOKEN,
    PAYMENT_METHODS
}
