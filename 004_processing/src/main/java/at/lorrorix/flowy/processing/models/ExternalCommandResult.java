/*
 * Holds an external command's exit value, raw output bytes and error text.
 */
package at.lorrorix.flowy.processing.models;

public record ExternalCommandResult(
        int exitValue,
        byte[] output,
        String errors) {

}
