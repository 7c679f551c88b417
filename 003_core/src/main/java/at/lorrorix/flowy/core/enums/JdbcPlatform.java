/*
 * JDBC dialect choice: the default handling or PostgreSQL-specific handling.
 */
package at.lorrorix.flowy.core.enums;

public enum JdbcPlatform {

    DEFAULT,
    POSTGRESQL
}
