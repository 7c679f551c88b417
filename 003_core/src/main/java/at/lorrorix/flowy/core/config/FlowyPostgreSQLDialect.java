package at.lorrorix.flowy.core.config;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQLDialect;

/**
 * PostgreSQL as the services use it (spring.jpa.database-platform in flowy-core.properties).
 * Hypersistence's array types (e.g. ValidationRuleEntity.includes) report the JDBC type OTHER, while
 * PostgreSQL reports its array columns as ARRAY; the schema validation takes the two as the same
 * type, and nothing else changes.
 */
public class FlowyPostgreSQLDialect extends PostgreSQLDialect {

    @Override
    public boolean equivalentTypes(final int typeCode1, final int typeCode2) {
        return super.equivalentTypes(typeCode1, typeCode2)
                || typeCode1 == Types.OTHER && typeCode2 == Types.ARRAY;
    }
}
