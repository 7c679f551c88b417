/*
 * Runs a ScriptBody in an embedded CPython interpreter through Jep. Each call opens a
 * SharedInterpreter and sets the variables. It then runs each library file, execs the execution
 * script when it is non-empty, evaluates resultScript with getValue and closes the interpreter.
 * Jep ties an interpreter to the thread that created it, so all of this runs on the calling
 * thread.
 */
package at.lorrorix.flowy.processing.components.scriptings;

import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.processing.components.LibraryManager;

import java.io.File;

import jep.SharedInterpreter;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@RequiredArgsConstructor
public final class PythonEngine implements ScriptEngine {

  private final LibraryManager libraryManager;

  @Override
  public Object execute(final ScriptBody scriptBody) {
    try (final var interpreter = new SharedInterpreter()) {
      if (scriptBody.getVariables() != null) {
        scriptBody.getVariables().forEach(interpreter::set);
      }

      if (scriptBody.getLibraries() != null) {
        scriptBody.getLibraries().forEach(libraryName -> {
          final var path = libraryManager.getLibrariesDir() + File.separator + libraryName + LibraryType.PYTHON.getExtension();
          // runScript runs the library file as a script in the same interpreter, so its
          // definitions stay visible to the scripts that follow.
          interpreter.runScript(path);
        });
      }

      // hasLength skips both null and empty execution scripts.
      if (StringUtils.hasLength(scriptBody.getExecutionScript())) {
        interpreter.exec(scriptBody.getExecutionScript());
      }

      // getValue evaluates resultScript as a Python expression and converts the result to a Java
      // object.
      return interpreter.getValue(scriptBody.getResultScript());
    }
  }

  @Override
  public ScriptEngineType getType() {
    return ScriptEngineType.PYTHON;
  }

}
