/*
 * Common contract of the script engines; getType keys each engine in ScriptEngineFactory.
 */
package at.lorrorix.flowy.processing.components.scriptings;

import at.lorrorix.flowy.core.enums.ScriptEngineType;

public interface ScriptEngine {

  Object execute(ScriptBody scriptBody);

  ScriptEngineType getType();
}
