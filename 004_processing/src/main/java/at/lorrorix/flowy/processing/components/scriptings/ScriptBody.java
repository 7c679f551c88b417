package at.lorrorix.flowy.processing.components.scriptings;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public final class ScriptBody {

  /**
   * Its value is what execute returns. executionScript, when given, runs before it.
   */
  private String resultScript;
  private String executionScript;
  private Map<String, Object> variables;
  private Set<String> libraries;
}
