/*
 * Runs a ScriptBody as JavaScript on GraalVM and converts the result into plain Java values. Each
 * execute builds its own engine and context, binds the variables, evaluates one joined source and
 * closes both afterwards, so no script state survives between calls. The context is built with all
 * host access allowed. transform then walks the returned value recursively into lists, maps,
 * strings, numbers, instants or other plain objects.
 */
package at.lorrorix.flowy.processing.components.scriptings;

import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.processing.components.LibraryManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JavascriptEngine implements ScriptEngine {

  private static final String LANGUAGE_ID = "js";

  private final LibraryManager libraryManager;

  @Override
  public Object execute(final ScriptBody scriptBody) {
    // The option turns off the warning GraalVM prints when it runs without a runtime compiler.
    try (final var engine = Engine.newBuilder()
        .option("engine.WarnInterpreterOnly", "false")
        .build();
        final var context = Context.newBuilder(LANGUAGE_ID)
      .allowAllAccess(true)
      .engine(engine)
      .build()) {

      // Each variable becomes a global binding that the library, execution and result code can all
      // read.
      if (scriptBody.getVariables() != null) {
        scriptBody
          .getVariables()
          .forEach((key, value) -> context.getBindings(LANGUAGE_ID).putMember(key, value));
      }

      // Libraries and then the execution script are joined ahead of the result script into one
      // source, libraries in set iteration order. The value of the last expression is returned.
      final var scriptBuilder = new StringBuilder();

      if (scriptBody.getLibraries() != null) {
        scriptBody
            .getLibraries()
            .forEach(library -> scriptBuilder.append(readLibrary(library)).append('\n'));
      }

      if (scriptBody.getExecutionScript() != null) {
        scriptBuilder.append(scriptBody.getExecutionScript()).append('\n');
      }

      // A null result script is appended as the text null, so the evaluation then yields a
      // JavaScript null.
      scriptBuilder.append(scriptBody.getResultScript());

      final Value value = context.eval(LANGUAGE_ID, scriptBuilder.toString());

      return transform(value);
    }
  }

  @Override
  public ScriptEngineType getType() {
    return ScriptEngineType.JS;
  }

  @SneakyThrows
  private String readLibrary(final String libraryName) {
    // The path is the libraries directory, a separator, the library name and the JS extension. A
    // missing file throws NoSuchFileException, which escapes through @SneakyThrows; the bytes are
    // decoded with the platform default charset.
    final String location = libraryManager.getLibrariesDir() + File.separator + libraryName + LibraryType.JS.getExtension();
    final Path path = Paths.get(location);
    final byte[] fileBytes = Files.readAllBytes(path);
    return new String(fileBytes);
  }

  /**
   * The order of checks matters. Arrays are tested first, and instants before members, because a
   * JS Date is also an object with members and would otherwise become a map.
   */
  private Object transform(final Value v) {
    if (v.hasArrayElements()) {
      return transformArray(v);
    }

    if (v.isInstant()) {
      return v.asInstant();
    }

    if (v.hasMembers()) {
      return transformMembers(v);
    }

    if (v.isString()) {
      return v.asString();
    }

    if (v.isNumber()) {
      return v.as(Number.class);
    }

    // This fallback handles booleans and null, giving a Boolean or a Java null.
    return v.as(Object.class);
  }

  private Map<String, Object> transformMembers(final Value value) {
    final var result = new HashMap<String, Object>();

    if (value.isHostObject()) {
      // Host objects are copied entry by entry with no further conversion of their values.
      @SuppressWarnings("unchecked") final Map<String, Object> map = (Map<String, Object>) value.asHostObject();
      map.keySet().forEach(key -> result.put(key, map.get(key)));
    } else {
      value.getMemberKeys().forEach(key -> result.put(key, transform(value.getMember(key))));
    }

    return result;
  }

  private List<Object> transformArray(final Value value) {
    final var list = new ArrayList<>();

    // Elements are converted recursively, so nested arrays become nested lists and objects inside
    // arrays become maps.
    for (int i = 0; i < value.getArraySize(); i++) {
      final Value element = value.getArrayElement(i);
      list.add(transform(element));
    }

    return list;
  }
}
