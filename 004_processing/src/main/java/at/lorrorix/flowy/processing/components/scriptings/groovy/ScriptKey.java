/*
 * Cache key for a parsed script: its expression plus its library-name set.
 */
package at.lorrorix.flowy.processing.components.scriptings.groovy;

import java.util.Set;

record ScriptKey(String expression, Set<String> libraries) {
}
