/*
 * Functional test that returns true when the given exception counts as caught.
 */
package at.lorrorix.flowy.processing.functions;

@FunctionalInterface
public interface ProcessCatchException {
    boolean isCaught(Exception e);
}
