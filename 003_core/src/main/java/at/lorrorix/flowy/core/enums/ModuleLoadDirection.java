/*
 * Direction of a module transfer: either upload or download.
 */
package at.lorrorix.flowy.core.enums;

public enum ModuleLoadDirection {

    UPLOAD,
    DOWNLOAD
}
