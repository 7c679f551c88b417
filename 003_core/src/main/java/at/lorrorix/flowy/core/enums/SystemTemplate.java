/*
 * Built-in template slots for user registration and password reset.
 */
package at.lorrorix.flowy.core.enums;

public enum SystemTemplate {

    USER_REGISTRATION,
    FORGOT_PASSWORD
}
