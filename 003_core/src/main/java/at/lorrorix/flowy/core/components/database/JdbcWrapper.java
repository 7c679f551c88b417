package at.lorrorix.flowy.core.components.database;

import at.lorrorix.flowy.core.components.CredentialsManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Array;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

/**
 * Runs SQL on the pooled connection of a JDBC credential and turns result sets into lists of maps
 * (column label to value), ready for the steps cache.
 */
@Component
@RequiredArgsConstructor
public class JdbcWrapper {

    private final CredentialsManager credentialsManager;
    private final ObjectMapper objectMapper;

    /**
     * A statement with a result set gives its rows (or the first row, or null, when singleResult);
     * any other statement gives its update count.
     */
    @SneakyThrows
    public Object execute(final String credentialName, final String query, final boolean singleResult) {
        try (final var connection = credentialsManager.getJdbcConnection(credentialName);
             final var statement = connection.prepareStatement(query)) {
            if (statement.execute()) {
                try (final var resultSet = statement.getResultSet()) {
                    return processResultSet(resultSet, connection.getMetaData().getDatabaseProductName(), singleResult);
                }
            }
            return statement.getUpdateCount();
        }
    }

    /**
     * JSON columns of PostgreSQL (json, jsonb) and MySQL (JSON) are parsed into maps and lists,
     * CLOBs are read as strings and SQL arrays become lists.
     */
    public Object processResultSet(final ResultSet resultSet, final String productName, final boolean singleResult)
            throws SQLException {
        final var metaData = resultSet.getMetaData();
        final var columnCount = metaData.getColumnCount();
        final List<Map<String, Object>> rows = new ArrayList<>();

        while (resultSet.next()) {
            final Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                row.put(metaData.getColumnLabel(i), readValue(resultSet, i, metaData.getColumnTypeName(i), productName));
            }
            if (singleResult) {
                return row;
            }
            rows.add(row);
        }

        return singleResult ? null : rows;
    }

    @SneakyThrows
    private Object readValue(final ResultSet resultSet, final int index, final String typeName, final String productName) {
        final var value = resultSet.getObject(index);
        if (value == null) {
            return null;
        }
        if (isJsonColumn(typeName, productName)) {
            return objectMapper.readValue(resultSet.getString(index), Object.class);
        }
        if (value instanceof Clob clob) {
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Array array) {
            return Arrays.asList((Object[]) array.getArray());
        }
        return value;
    }

    private boolean isJsonColumn(final String typeName, final String productName) {
        if (typeName == null || productName == null) {
            return false;
        }
        return ("PostgreSQL".equalsIgnoreCase(productName) && ("json".equalsIgnoreCase(typeName) || "jsonb".equalsIgnoreCase(typeName)))
                || ("MySQL".equalsIgnoreCase(productName) && "JSON".equalsIgnoreCase(typeName));
    }
}
