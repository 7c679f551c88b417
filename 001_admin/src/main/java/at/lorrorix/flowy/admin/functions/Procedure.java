/*
 * Action without arguments or result, run for its side effects.
 */
package at.lorrorix.flowy.admin.functions;

@FunctionalInterface
public interface Procedure {

    void execute();

}
