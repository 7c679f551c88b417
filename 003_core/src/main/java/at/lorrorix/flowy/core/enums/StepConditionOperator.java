/*
 * Step condition operators; ELSE is the only one defined here.
 */
package at.lorrorix.flowy.core.enums;

public enum StepConditionOperator {

    ELSE
}
