/*
 * Keeps one long-lived client per credential name (a Hikari pool, a Mongo data source or an SMTP
 * sender), built lazily from the credential cache on first request and reused after that. sync
 * compares the stored clients with the active credentials in the repository and closes those that
 * are gone or were edited later. updateClient and removeClient react to a single credential
 * change. The value accessors store nothing; they decrypt through CredentialsSecurity on every
 * call. Every lookup goes through getProcessCredential, which throws SecurityManagerException for
 * missing or inactive credentials, and all clients are closed when the bean is destroyed.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.cache.services.ProcessCredentialCoreCacheService;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.SecurityManagerException;
import at.lorrorix.flowy.core.helpers.JwtHelper;
import at.lorrorix.flowy.core.models.CredentialClient;
import at.lorrorix.flowy.core.models.JdbcDataSource;
import at.lorrorix.flowy.core.models.MailSenderWrapper;
import at.lorrorix.flowy.core.models.MapCredentials;
import at.lorrorix.flowy.core.models.MongoDataSource;
import at.lorrorix.flowy.core.models.SmtpClient;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JwtCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.MongodbCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;
import at.lorrorix.flowy.core.projections.ProcessCredentialProj;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CredentialsManager {

	private final ProcessCredentialRepository processCredentialRepository;
	private final ProcessCredentialCoreCacheService processCredentialCoreCacheService;
	private final MailSender mailSender;
	private final CredentialsSecurity credentialsSecurity;
	private final MongoClientManager mongoClientManager;

	/**
	 * Clients keyed by credential name; the map is concurrent, so request threads can create
	 * clients while sync and updates remove them.
	 */
	private final Map<String, CredentialClient> credentialClients = new ConcurrentHashMap<>();

	/**
	 * Credentials are fetched by the ids stored in the clients but matched to map entries by name.
	 */
	public void sync() {
		// Avoids querying the repository with an empty id set.
		if (credentialClients.isEmpty()) {
			return;
		}

		final Set<Long> credentialsIds = credentialClients.values().stream()
				.map(CredentialClient::getId)
				.collect(Collectors.toSet());

		final List<ProcessCredentialProj> processCredentials = processCredentialRepository.findByIdInAndStatus(
				credentialsIds, ActiveStatus.ACTIVE);

		// Close clients whose credential is gone, inactive or modified since the client was created
		final var iter = credentialClients.entrySet().iterator();
		while (iter.hasNext()) {
			final var entry = iter.next();
			boolean needToDetach = true;

			for (final var credential : processCredentials) {
				if (!credential.getName().equals(entry.getKey())) {
					continue;
				}

				// A client is kept only if the credential is not newer: a client built at 10:00
				// stays when the credential's modifiedOn is 10:00, but is closed when it is 10:05,
				// and is rebuilt on the next request.
				if (!credential.getModifiedOn().isAfter(entry.getValue().getModifiedOn())) {
					needToDetach = false;
				}

				break;
			}

			// A client with no matching active credential keeps needToDetach true and is closed as
			// well.
			if (needToDetach) {
				closeClient(entry.getValue());
				iter.remove();
			}
		}
	}

	/**
	 * computeIfAbsent builds the pool once per name; if the credential is missing or disabled, the
	 * exception escapes and nothing is stored.
	 */
	@SneakyThrows
	public Connection getJdbcConnection(final String credentialName) {
		final CredentialClient credentialClient = credentialClients.computeIfAbsent(
				credentialName, c -> createJdbcConnection(getProcessCredential(credentialName)));

		// Each call borrows a new Connection from the shared pool, which the caller closes to
		// return it; SQLException is rethrown unchecked.
		return ((JdbcDataSource) credentialClient).getHikariDataSource().getConnection();
	}

	public MongoDataSource getMongoConnection(final String credentialName) {
		final CredentialClient credentialClient = credentialClients.computeIfAbsent(
				credentialName, c -> createMongoDataSource(getProcessCredential(credentialName)));

		return (MongoDataSource) credentialClient;
	}

	public MailSenderWrapper getSmtpSender(final String credentialName) {
		final CredentialClient credentialClient = credentialClients.computeIfAbsent(
				credentialName, c -> createSmtpClient(getProcessCredential(credentialName)));

		return ((SmtpClient) credentialClient).getMailSenderWrapper();
	}

	/**
	 * Nothing is stored: each call decrypts the credential again and builds a fresh JwtHelper.
	 */
	public JwtHelper getJwtHelper(final String credentialName) {
		return new JwtHelper(getValues(credentialName, JwtCredentialValues.class));
	}

	/**
	 * Reads the credential through the cache on every call and converts its decrypted values to
	 * the requested class.
	 */
	public <T> T getValues(final String credentialsName, final Class<T> credentialsValuesClass) {
		final ProcessCredentialCache processCredentialEntity = getProcessCredential(credentialsName);
		return credentialsSecurity.getValues(processCredentialEntity, credentialsValuesClass);
	}

	public Map<String, Object> getMapValues(final String credentialsName) {
		return credentialsSecurity.getMapValues(getProcessCredential(credentialsName));
	}

	/**
	 * Pairs the decrypted values with the field encryption status list, so callers can see which
	 * fields were encrypted.
	 */
	public MapCredentials getMapCredentials(final String credentialsName) {
		final ProcessCredentialCache processCredentialEntity = getProcessCredential(credentialsName);
		return new MapCredentials(credentialsSecurity.getMapValues(processCredentialEntity),
				processCredentialEntity.getEncryptedFields());
	}

	/**
	 * Rebuilds only clients that already exist: an active credential with no client stays unbuilt
	 * until it is first requested, while a non-active credential has its client closed and
	 * dropped.
	 */
	public void updateClient(@NonNull final ProcessCredentialCache processCredentialCache) {
		if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
			if (credentialClients.containsKey(processCredentialCache.getName())) {
				closeClient(credentialClients.get(processCredentialCache.getName()));
				credentialClients.remove(processCredentialCache.getName());

				// Credential types other than JDBC, MONGODB and SMTP stay removed rather than
				// rebuilt.
				if (ProcessCredentialType.JDBC.equals(processCredentialCache.getType())) {
					replaceClient(processCredentialCache.getName(), () -> createJdbcConnection(processCredentialCache));
				} else if (ProcessCredentialType.MONGODB.equals(processCredentialCache.getType())) {
					replaceClient(processCredentialCache.getName(), () -> createMongoDataSource(processCredentialCache));
				} else if (ProcessCredentialType.SMTP.equals(processCredentialCache.getType())) {
					replaceClient(processCredentialCache.getName(), () -> createSmtpClient(processCredentialCache));
				}
			}
		} else {
			removeClient(processCredentialCache.getName());
		}
	}

	/**
	 * No-op when the name holds no client.
	 */
	public void removeClient(@NonNull final String credentialName) {
		if (credentialClients.containsKey(credentialName)) {
			closeClient(credentialClients.get(credentialName));
			credentialClients.remove(credentialName);
		}
	}

	/**
	 * The client keeps the credential id and modifiedOn, which sync uses to spot deletions or
	 * later edits.
	 */
	@NonNull
	private JdbcDataSource createJdbcConnection(@NonNull final ProcessCredentialCache cache) {
		final JdbcCredentialValues credentialValues = credentialsSecurity.getValues(cache, JdbcCredentialValues.class);

		final HikariDataSource dataSource = new HikariDataSource();
		dataSource.setJdbcUrl(credentialValues.getUrl());
		dataSource.setUsername(credentialValues.getUsername());
		dataSource.setPassword(credentialValues.getPassword());
		dataSource.setMaximumPoolSize(credentialValues.getMaxPoolSize());
		dataSource.setConnectionTimeout(credentialValues.getConnectionTimeout());

		return new JdbcDataSource(cache.getId(), cache.getModifiedOn(), cache.getType(), dataSource);
	}

	/**
	 * Checked exceptions from building the Mongo client are rethrown unchecked.
	 */
	@SneakyThrows
	private MongoDataSource createMongoDataSource(final ProcessCredentialCache cache) {
		final MongodbCredentialValues credentialValues = credentialsSecurity.getValues(cache,
				MongodbCredentialValues.class);

		final var mongoDatabaseAndClient = mongoClientManager.create(credentialValues.getUrl(),
				credentialValues.getClientKey());

		return new MongoDataSource(cache.getId(), cache.getModifiedOn(), cache.getType(),
				mongoDatabaseAndClient.getMongoClient(), mongoDatabaseAndClient.getDatabase());
	}

	@NonNull
	private SmtpClient createSmtpClient(@NonNull final ProcessCredentialCache cache) {
		final SmtpCredentialValues credentials = credentialsSecurity.getValues(cache, SmtpCredentialValues.class);
		final MailSenderWrapper mailSenderWrapper = mailSender.create(credentials, cache.getName());
		return new SmtpClient(cache.getId(), cache.getModifiedOn(), cache.getType(), mailSenderWrapper);
	}

	/**
	 * Only INACTIVE is rejected; a credential absent from the cache is an error too, so callers
	 * never get an empty result.
	 */
	private ProcessCredentialCache getProcessCredential(final String credentialsName) {
		final Optional<ProcessCredentialCache> processCredentialOptional =
				processCredentialCoreCacheService.get(credentialsName);

		if (processCredentialOptional.isPresent()) {
			final var processCredentialEntity = processCredentialOptional.get();
			if (ActiveStatus.INACTIVE.equals(processCredentialEntity.getStatus())) {
				throw new SecurityManagerException(
						String.format("Process credentials [%s] was disabled", credentialsName));
			}
		} else {
			throw new SecurityManagerException(
					String.format("Process credentials [%s] was not found", credentialsName));
		}

		return processCredentialOptional.get();
	}

	/**
	 * Closes every stored client when the bean is destroyed; the map itself is not cleared.
	 */
	@PreDestroy
	private void shutdown() {
		credentialClients.values().forEach(this::closeClient);
	}

	/**
	 * Stores a new client under the name; one another caller put there meanwhile is closed first.
	 */
	private void replaceClient(final String name, final Supplier<CredentialClient> create) {
		credentialClients.compute(name, (k, v) -> {
			if (v != null) {
				closeClient(v);
			}
			return create.get();
		});
	}

	/**
	 * Exceptions thrown by close are rethrown unchecked.
	 */
	@SneakyThrows
	private void closeClient(final CredentialClient client) {
		client.close();
	}
}
