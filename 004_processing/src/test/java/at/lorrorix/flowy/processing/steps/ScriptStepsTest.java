/*
 * Runs the script-based step types through the process engine and checks the response body each
 * one produces. Most tests call run from StepRunTest with ITEMS as the request body. Two tests
 * build their own process and REST trigger, one to test concurrent events and one to test library
 * reloading. Libraries and plugins are inserted straight into the library and plugin tables with
 * jdbc: libraries are then loaded with LibraryManager.sync, and plugin jars are also written to
 * the PluginManager's plugins directory. libraryJar and bundleOf build the jars in memory, and
 * PythonSupport lets the Python test be skipped when jep cannot be found.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.components.LibraryManager;
import at.lorrorix.flowy.processing.components.PluginManager;
import at.lorrorix.flowy.processing.steps.plugin.GreetingPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.IntStream;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The script steps (JS, GROOVY, PYTHON, EXECUTE_EXTERNAL_COMMAND, PLUGIN) run in a process behind a
 * REST trigger.
 */
class ScriptStepsTest extends StepRunTest {

    /**
     * The items total is 2.5 * 4 + 1 * 3 = 13, the value the JS, Groovy and Python tests all
     * expect.
     */
    private static final String ITEMS = """
            {"items":[{"price":2.5,"qty":4},{"price":1,"qty":3}],"name":"anna"}""";

    /**
     * Used only for the directory that plugin jars are written to.
     */
    @Autowired
    private PluginManager pluginManager;

    /**
     * sync is called after each change to the library row, so the next request uses the new jar.
     */
    @Autowired
    private LibraryManager libraryManager;

    @Test
    void jsScriptsComputeValuesFromTheCache() throws Exception {
        // Each key of set is a cache path and each value a JS expression. summary reads $.total,
        // which the first entry sets, so the test relies on the entries running in the order
        // given.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"js","type":"JS","properties":{"set":{
                    "$.total":"let t = 0; for (const i of $.restRequest.requestBody.items) { t += i.price * i.qty; } t",
                    "$.restResponse.body.summary":"({name: $.restRequest.requestBody.name.toUpperCase(), total: $.total, parts: [1, 2]})",
                    "$.restResponse.body.sort":"f_check_defined_and_not_null_default($.restRequest.requestBody.name, 'x').toUpperCase() + '/' + f_check_defined_and_not_null_default($.restRequest.requestBody.sort, 'asc')"}}}
                ]}""", ITEMS);

        assertThat(body.at("/summary/name").asText()).isEqualTo("ANNA");
        assertThat(body.at("/summary/total").asDouble()).isEqualTo(13.0);
        assertThat(body.at("/summary/parts/1").asInt()).isEqualTo(2);
        // The request has a name but no sort, so the default helper returns anna for the first
        // call, upper-cased to ANNA, and falls back to 'asc' for the second.
        assertThat(body.at("/sort").asText()).isEqualTo("ANNA/asc");
    }

    @Test
    void groovyScriptsComputeValuesFromTheCache() throws Exception {
        // The sum closure gives 10 + 3 = 13, capitalize turns anna into Anna, and big is 13 > 10,
        // which is true.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"groovy","type":"GROOVY","properties":{"set":{
                    "$.total":"$.restRequest.requestBody.items.sum { it.price * it.qty }",
                    "$.restResponse.body.summary":"[name: $.restRequest.requestBody.name.capitalize(), total: $.total, big: $.total > 10]"}}}
                ]}""", ITEMS);

        assertThat(body.at("/summary/name").asText()).isEqualTo("Anna");
        assertThat(body.at("/summary/total").asDouble()).isEqualTo(13.0);
        assertThat(body.at("/summary/big").asBoolean()).isTrue();
    }

    @Test
    void groovyStepsOfConcurrentEventsSeeOnlyTheirOwnVariables() throws Exception {
        final String url = "/" + unique("groovy");
        final long processId = createProcess(unique("groovy"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"slow","type":"GROOVY","properties":{"set":{"$.restResponse.body.n":"sleep(500); $.restRequest.pathParameters.n"}}}
                ]}""");
        // The {n} template puts each request's number into pathParameters.n.
        createRestTrigger(processId, url + "/{n}", RequestMethodType.POST, false);

        // Four requests for n = 0 to 3; each script sleeps 500 ms, so the runs overlap when they
        // are sent together.
        final var answers = postAtOnce(IntStream.range(0, 4).mapToObj(n -> url + "/" + n).toList(), "{}");

        for (int n = 0; n < answers.size(); n++) {
            // Answer n must hold n, which shows that no run read another event's pathParameters.
            assertThat(objectMapper.readTree(answers.get(n).body()).at("/data/body/n").asInt()).isEqualTo(n);
        }
    }

    @Test
    void groovyStepsRunTheirLibraryAsTheSyncLastWroteIt() throws Exception {
        final String library = unique("lib");
        final String url = "/" + unique("groovy");
        // The step names the library in librariesNames and calls lb.Lib.hello, which only that
        // library's jar provides.
        final long processId = createProcess(unique("groovy"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"lib","type":"GROOVY","properties":{"librariesNames":["%s"],
                    "set":{"$.restResponse.body.lib":"lb.Lib.hello($.restRequest.requestBody.name)"}}}
                ]}""".formatted(library));
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        // called before the library's file is written
        assertThat(call(HttpMethod.POST, url, ITEMS, null).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        // The artifact column holds the jar bytes; size is left at 0 here.
        jdbc.update("""
                insert into library (name, status, type, artifact, filename, size, created_on, modified_on)
                values (?, 'ACTIVE', 'GROOVY', ?, ?, 0, now(), now())""", library, libraryJar("v1 hello"), library + ".jar");
        // After sync the call answers "v1 hello" + " " + "anna".
        libraryManager.sync();
        assertThat(json(call(HttpMethod.POST, url, ITEMS, null)).at("/data/body/lib").asText()).isEqualTo("v1 hello anna");

        // Changing artifact and modified_on and syncing again must make the next call use the v2
        // class, so the step does not keep the old compiled library.
        jdbc.update("update library set artifact = ?, modified_on = now() where name = ?", libraryJar("v2 hi"), library);
        libraryManager.sync();
        assertThat(json(call(HttpMethod.POST, url, ITEMS, null)).at("/data/body/lib").asText()).isEqualTo("v2 hi anna");
    }

    @Test
    void externalCommandGetsInputAndGivesOutputCodeAndErrors() throws Exception {
        // command and input are JS expressions; the name plus ' and ben' is piped into tr, which
        // upper-cases it.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"upper","type":"EXECUTE_EXTERNAL_COMMAND","properties":{"command":"'tr a-z A-Z'",
                    "input":"$.restRequest.requestBody.name + ' and ben'","targetObject":"$.restResponse.body.out",
                    "resultCode":"$.restResponse.body.code","resultErrors":"$.restResponse.body.errors"}},
                  {"id":2,"name":"missing file","type":"EXECUTE_EXTERNAL_COMMAND","properties":{"command":"'ls /no/such/file'",
                    "resultCode":"$.restResponse.body.failedCode","resultErrors":"$.restResponse.body.failedErrors"}}
                ]}""", ITEMS);

        assertThat(body.at("/out").asText()).isEqualTo("ANNA AND BEN");
        assertThat(body.at("/code").asInt()).isZero();
        assertThat(body.at("/errors").asText()).isEmpty();
        // ls on a missing path exits with a non-zero code and names the path on stderr, which
        // lands in resultErrors.
        assertThat(body.at("/failedCode").asInt()).isNotZero();
        assertThat(body.at("/failedErrors").asText()).contains("/no/such/file");
    }

    @Test
    void pythonScriptRunsItsProgramAndReturnsTheResult() throws Exception {
        // Skips the test instead of failing it when python3 or jep's native library cannot be
        // found.
        assumeTrue(PythonSupport.jepAvailable(), "Python with jep (pip install jep) is not installed");
        // A Python entry may have execution code, run first, and a result expression, read
        // afterwards; the name entry has only a result.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"python","type":"PYTHON","properties":{"set":{
                    "$.restResponse.body.total":{"execution":"total = sum(i['price'] * i['qty'] for i in restRequest['requestBody']['items'])","result":"total"},
                    "$.restResponse.body.name":{"result":"restRequest['requestBody']['name'].title()"}}}}
                ]}""", ITEMS);

        assertThat(body.at("/total").asDouble()).isEqualTo(13.0);
        assertThat(body.at("/name").asText()).isEqualTo("Anna");
    }

    @Test
    void pluginRunsTheActionOfAnOsgiBundleAndThenOfItsNewJar() throws Exception {
        final String name = unique("greeting");
        final byte[] jar = bundleOf(GreetingPlugin.class, name);
        jdbc.update("""
                insert into plugin (name, status, jar, class_name, filename, size, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?, ?, ?, now(), now())""", name, jar, GreetingPlugin.class.getName(), name + ".jar", jar.length);
        // Creates the plugins directory in case it does not exist yet, so the write below does not
        // fail.
        Files.createDirectories(Path.of(pluginManager.getPluginsDir()));
        // The jar is written as name.jar in the plugins directory as well as stored in the row.
        Files.write(Path.of(pluginManager.getPluginsDir(), name + ".jar"), jar);

        // Both steps use the same plugin: action picks the operation, input maps values into it,
        // and output copies $.text from the plugin's result into the response.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"greet","type":"PLUGIN","properties":{"pluginName":"%1$s","action":"greet",
                    "input":{"name":"$.restRequest.requestBody.name","greeting":"Hello"},"output":{"$.text":"$.restResponse.body.greeting"}}},
                  {"id":2,"name":"shout","type":"PLUGIN","properties":{"pluginName":"%1$s","action":"shout",
                    "input":{"name":"$.restRequest.requestBody.name"},"output":{"$.text":"$.restResponse.body.shout"}}}
                ]}""".formatted(name), ITEMS);

        assertThat(body.at("/greeting").asText()).isEqualTo("Hello, anna!");
        assertThat(body.at("/shout").asText()).isEqualTo("ANNA");

        // a new jar uploaded in admin: the row changes and processing's plugin sync rewrites the file
        final byte[] newJar = bundleOf(GreetingPlugin.Polite.class, name);
        // The row now names the Polite class and holds its bundle, under the same symbolic name.
        jdbc.update("update plugin set jar = ?, class_name = ?, modified_on = now() where name = ?", newJar,
                GreetingPlugin.Polite.class.getName(), name);
        // The file is overwritten too, so the next run loads the new bundle.
        Files.write(Path.of(pluginManager.getPluginsDir(), name + ".jar"), newJar);
        // The same greet action now gives the Polite class's answer.
        assertThat(run("""
                {"steps":[
                  {"id":1,"name":"greet","type":"PLUGIN","properties":{"pluginName":"%s","action":"greet",
                    "input":{"name":"$.restRequest.requestBody.name"},"output":{"$.text":"$.restResponse.body.greeting"}}}
                ]}""".formatted(name), ITEMS).at("/greeting").asText()).isEqualTo("Good day, anna.");
    }

    /** A jar holding the compiled class lb.Lib, whose static hello(n) answers the greeting, a space and n. */
    private static byte[] libraryJar(final String greeting) throws Exception {
        final var unit = new CompilationUnit();
        unit.addSource("Lib.groovy", "package lb; class Lib { static String hello(String n) { '" + greeting + " ' + n } }");
        // Compiling only up to CLASS_GENERATION yields the class bytes in memory, without writing
        // class files.
        unit.compile(Phases.CLASS_GENERATION);
        final var bytes = new ByteArrayOutputStream();
        try (var jar = new JarOutputStream(bytes)) {
            for (final var type : unit.getClasses()) {
                // Each class the unit produced becomes an entry at its package path, so lb.Lib is
                // stored as lb/Lib.class.
                jar.putNextEntry(new JarEntry(type.getName().replace('.', '/') + ".class"));
                jar.write(type.getBytes());
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A minimal OSGi bundle holding only the given class (it needs nothing but java.*).
     */
    private static byte[] bundleOf(final Class<?> type, final String symbolicName) throws Exception {
        final var manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 marks the jar as an OSGi R4-style bundle; the symbolic name is
        // the plugin's name, so each test's bundle is distinct.
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Version", "1.0.0");
        // getName uses $ for nested classes, so GreetingPlugin.Polite is looked up as
        // GreetingPlugin$Polite.class.
        final String entry = type.getName().replace('.', '/') + ".class";
        final var bytes = new ByteArrayOutputStream();
        try (var jar = new JarOutputStream(bytes, manifest);
             InputStream classFile = type.getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            classFile.transferTo(jar);
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Jep's native library comes with the pip package "jep"; it is told where that library lies.
     */
    static final class PythonSupport {

        /**
         * null means not checked yet; after the first call the result is cached for every later
         * test.
         */
        private static Boolean available;

        /**
         * synchronized, so the python3 check and setJepLibraryPath run at most once even when
         * tests run in parallel.
         */
        static synchronized boolean jepAvailable() {
            if (available == null) {
                available = findJepLibrary();
            }
            return available;
        }

        private static boolean findJepLibrary() {
            try {
                // Asks python3 for the directory of the jep package; stderr is merged into stdout,
                // so reading the one stream drains all output before waitFor.
                final var process = new ProcessBuilder("python3", "-c", "import jep, os; print(os.path.dirname(jep.__file__))")
                        .redirectErrorStream(true).start();
                final String dir = new String(process.getInputStream().readAllBytes()).trim();
                // A non-zero exit means python3 or jep is not available, and the text read is then
                // an error message, not a directory.
                if (process.waitFor() != 0) {
                    return false;
                }
                // Only a file named libjep.so is looked for; if it is missing the check fails.
                final File library = new File(dir, "libjep.so");
                if (!library.exists()) {
                    return false;
                }
                // Sets where jep's native library lies before any Python step creates an
                // interpreter.
                jep.MainInterpreter.setJepLibraryPath(library.getAbsolutePath());
                return true;
            } catch (final Exception | LinkageError e) {
                return false;
            }
        }
    }
}
