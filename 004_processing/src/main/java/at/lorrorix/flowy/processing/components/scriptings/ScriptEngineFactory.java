/*
 * Indexes every injected ScriptEngine by its getType value in an EnumMap. get returns null for a
 * type with no engine. If two engines report the same type, the later one in the injected list
 * replaces the earlier one.
 */
package at.lorrorix.flowy.processing.components.scriptings;

import at.lorrorix.flowy.core.enums.ScriptEngineType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public final class ScriptEngineFactory {

  private final Map<ScriptEngineType, ScriptEngine> scriptEngines = new EnumMap<>(ScriptEngineType.class);

  public ScriptEngineFactory(final List<ScriptEngine> scriptEngines) {
    scriptEngines.forEach(scriptEngine -> this.scriptEngines.put(scriptEngine.getType(), scriptEngine));
  }

  public ScriptEngine get(final ScriptEngineType type) {
    return scriptEngines.get(type);
  }
}
