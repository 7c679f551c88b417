/*
 * Carries the six query, projection, paging and sort values for a MongoDB find, all held as
 * strings.
 */
package at.lorrorix.flowy.core.components;

public record FindMongodbParameters(String query,
                                    String projection,
                                    String skip,
                                    String limit,
                                    String sortField,
                                    String sortDirection) {

}
