/*
 * Runs an ad-hoc SQL script against the database behind a stored JDBC credential. execute loads
 * the credential, converts and decrypts its values, and calls executeScript only when the admin
 * options enable the query console; otherwise it rejects the request. executeScript opens its own
 * connection, runs the script as one prepared statement and reports either rows or an update
 * count. Any failure becomes an unsuccessful result rather than an exception.
 */
package at.lorrorix.flowy.admin.features.process_credential;

import at.lorrorix.flowy.admin.features.process_credential.models.JdbcExecuteScriptResult;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.components.database.JdbcWrapper;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.credentials.options.JdbcAdminOptions;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.DriverManager;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
final class JdbcExecuteScriptService {

  private final ProcessCredentialRepository processCredentialRepository;

  private final ObjectMapper objectMapper;

  private final JdbcWrapper jdbcWrapper;

  private final CredentialsSecurity credentialsSecurity;

  /**
   * Throws HttpNotFoundException for an unknown id, and HttpBadRequestException when the options
   * convert to null or queryConsole is off; the credentials are decrypted before that check.
   */
  JdbcExecuteScriptResult execute(final long id, final String script) {
    final var processCredentialEntity = processCredentialRepository.findById(id).orElseThrow(() -> new HttpNotFoundException(
        ResourceType.PROCESS_CREDENTIAL,
        id
    ));

    final var values = getJdbcCredentials(processCredentialEntity);

    final JdbcAdminOptions options = objectMapper.convertValue(
        processCredentialEntity.getAdminOptions(),
        new TypeReference<>() {
        }
    );

    if (Objects.nonNull(options) && options.isQueryConsole()) {
      return executeScript(values, script);
    }

    throw new HttpBadRequestException("Execute operation is not allowed for current credentials");
  }

  /**
   * A new DriverManager connection is opened on each call, and try-with-resources closes the
   * statement and then the connection.
   */
  JdbcExecuteScriptResult executeScript(
      final JdbcCredentialValues values,
      final String script
  ) {
    final var result = new JdbcExecuteScriptResult();
    result.setIsSuccess(true);

    try (
        final var connection = DriverManager.getConnection(
            values.getUrl(),
            values.getUsername(),
            values.getPassword()
        ); final var preparedStatement = connection.prepareStatement(script)
    ) {
      // execute returns true when the first result is a ResultSet, as for a select, and false when
      // it is an update count, as for an insert.
      final var status = preparedStatement.execute();

      if (status) {
        try (final var resultSet = preparedStatement.getResultSet()) {
          // The vendor name is read from the same connection and handed to jdbcWrapper together
          // with the rows.
          final var productName = connection.getMetaData().getDatabaseProductName();
          result.setResult(jdbcWrapper.processResultSet(resultSet, productName, false));
        }
      } else {
        result.setAffectedRows(preparedStatement.getUpdateCount());
      }
    } catch (Exception exception) {
      log.error("Jdbc exception", exception);
      result.setError(exception.getMessage());
      result.setIsSuccess(false);
    }

    return result;
  }

  private JdbcCredentialValues getJdbcCredentials(final ProcessCredentialEntity processCredentialEntity) {
    final JdbcCredentialValues values = objectMapper.convertValue(
        processCredentialEntity.getValues(),
        new TypeReference<>() {
        }
    );

    return credentialsSecurity.decrypt(
        values,
        processCredentialEntity.getEncryptedFields(),
        JdbcCredentialValues.class
    );
  }

}
