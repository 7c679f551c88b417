/*
 * Deferred computation without arguments that returns a result.
 */
package at.lorrorix.flowy.admin.functions;

@FunctionalInterface
public interface Function<R> {

    R execute();

}
