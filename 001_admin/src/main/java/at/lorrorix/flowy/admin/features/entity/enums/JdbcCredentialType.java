/*
 * Three JDBC credential kinds: PostgreSQL, MySQL and OTHER.
 */
package at.lorrorix.flowy.admin.features.entity.enums;

public enum JdbcCredentialType {
    POSTGRESQL,
    MYSQL,
    OTHER
}
