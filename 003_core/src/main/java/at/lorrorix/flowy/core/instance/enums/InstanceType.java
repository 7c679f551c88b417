/*
 * The two kinds of instance a deployment distinguishes: processing and admin.
 */
package at.lorrorix.flowy.core.instance.enums;

public enum InstanceType {
    PROCESSING,
    ADMIN
}
