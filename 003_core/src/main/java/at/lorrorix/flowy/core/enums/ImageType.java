/*
 * Four image formats that can be named: JPEG, PNG, BMP and GIF.
 */
package at.lorrorix.flowy.core.enums;

public enum ImageType {

    JPEG,
    PNG,
    BMP,
    GIF
}
