/*
 * Exception message, stack trace and name kept as plain strings.
 */
package at.lorrorix.flowy.core.models;

public record EventException(String exceptionMessage, String exceptionStackTrace, String exceptionName) {

}
