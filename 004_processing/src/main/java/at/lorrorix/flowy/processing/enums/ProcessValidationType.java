/*
 * Says whether a validation applies to a process's input or to its output.
 */
package at.lorrorix.flowy.processing.enums;

public enum ProcessValidationType {
    INPUT, OUTPUT
}
