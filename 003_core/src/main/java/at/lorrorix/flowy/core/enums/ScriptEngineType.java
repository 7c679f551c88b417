/*
 * Script engine languages that can be chosen: JavaScript, Groovy and Python.
 */
package at.lorrorix.flowy.core.enums;

public enum ScriptEngineType {

    JS,
    GROOVY,
    PYTHON
}
