package at.lorrorix.flowy.processing.steps.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The class packed into the OSGi bundle of the PLUGIN step test: a plugin offers
 * {@code execute(String action, Map input)} and answers with a map.
 */
public class GreetingPlugin {

    public Map<String, Object> execute(final String action, final Map<String, Object> input) {
        final Map<String, Object> output = new HashMap<>();
        output.put("text", switch (action) {
            case "greet" -> input.get("greeting") + ", " + input.get("name") + "!";
            case "shout" -> String.valueOf(input.get("name")).toUpperCase();
            default -> throw new IllegalArgumentException("Unknown action " + action);
        });
        return output;
    }

    /** The plugin class of a new jar of the same bundle, with another greeting. */
    public static class Polite {

        public Map<String, Object> execute(final String action, final Map<String, Object> input) {
            final Map<String, Object> output = new HashMap<>();
            output.put("text", "Good day, " + input.get("name") + ".");
            return output;
        }
    }
}
