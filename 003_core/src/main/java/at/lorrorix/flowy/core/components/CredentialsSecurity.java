/*
 * Encrypts and decrypts chosen fields of credential value maps with AesEncryptor and turns
 * decrypted maps into typed value objects with Jackson. encrypt changes the entity's values in
 * place and stores a per-field status list. The decrypt methods read that list and decrypt, on a
 * copy, only the fields marked ENCRYPTED. getValue and setValue resolve field paths, either a
 * top-level key or one nested level in a map or list.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.CredentialEncryptionRequestType;
import at.lorrorix.flowy.core.enums.CredentialEncryptionType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.core.models.CredentialFieldToEncrypt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CredentialsSecurity {

	private final AesEncryptor aesEncryptor;
	private final ObjectMapper objectMapper;

	@SneakyThrows
	public void encrypt(final ProcessCredentialEntity entity, final List<CredentialFieldToEncrypt> fieldsToEncrypt) {

		// A null or empty request clears the status list, which decrypt treats as nothing
		// encrypted.
		if (fieldsToEncrypt == null || fieldsToEncrypt.isEmpty()) {
			entity.setEncryptedFields(null);
			return;
		}

		// The status list is rebuilt from scratch, so statuses of fields missing from this request
		// are dropped.
		entity.setEncryptedFields(new ArrayList<>());
		fieldsToEncrypt.forEach(fieldToEncrypt -> {
			// PLAIN is recorded as it is, and ENCRYPT encrypts the value now and records it as
			// encrypted. ENCRYPTED records a value taken to be ciphertext already, without
			// touching it, and any other request type is skipped.
			if (CredentialEncryptionRequestType.PLAIN.equals(fieldToEncrypt.getType())) {
				entity.getEncryptedFields().add(new CredentialFieldEncryptionStatus(fieldToEncrypt.getField(),
						CredentialEncryptionType.PLAIN));
			} else if (CredentialEncryptionRequestType.ENCRYPT.equals(fieldToEncrypt.getType())) {
				encryptFieldValue(entity.getValues(), fieldToEncrypt.getField());
				entity.getEncryptedFields().add(new CredentialFieldEncryptionStatus(fieldToEncrypt.getField(),
						CredentialEncryptionType.ENCRYPTED));
			} else if (CredentialEncryptionRequestType.ENCRYPTED.equals(fieldToEncrypt.getType())) {
				entity.getEncryptedFields().add(new CredentialFieldEncryptionStatus(fieldToEncrypt.getField(),
						CredentialEncryptionType.ENCRYPTED));
			}
		});
	}

	public Map<String, Object> decrypt(final ProcessCredentialEntity entity) {
		// Without a status list the stored map itself is returned, not a copy.
		return entity.getEncryptedFields() != null ?
				decrypt(entity.getValues(), entity.getEncryptedFields()) :
				entity.getValues();
	}

	public Map<String, Object> decrypt(final ProcessCredentialCache cache) {
		return cache.getEncryptedFields() != null ?
				decrypt(cache.getValues(), cache.getEncryptedFields()) :
				cache.getValues();
	}

	public <T> T decrypt(final Map<String, Object> values,
			final List<CredentialFieldEncryptionStatus> encryptedFields, final Class<T> clazz) {
		// If values or the status list is null, values are converted to clazz without decrypting.
		return objectMapper.convertValue(values != null && encryptedFields != null ?
				decrypt(values, encryptedFields) : values, clazz);
	}

	public <T> T decrypt(final T values,
			final List<CredentialFieldEncryptionStatus> encryptedFields, final Class<T> clazz) {

		// With no encrypted fields the same object comes back, without conversion to clazz.
		if (encryptedFields == null || encryptedFields.isEmpty()) {
			return values;
		}

		// Decryption works on maps, so values are turned into a map, decrypted and converted back.
		final Map<String, Object> valuesMap = objectMapper.convertValue(values,
				new TypeReference<Map<String, Object>>() {});

		return objectMapper.convertValue(decrypt(valuesMap, encryptedFields), clazz);
	}

	public Map<String, Object> decrypt(@NonNull final Map<String, Object> values,
			@NonNull final List<CredentialFieldEncryptionStatus> encryptedFields) {
		// A deep copy, so decrypting a field in a nested list or map leaves values as they were.
		final HashMap<String, Object> decryptedValues = objectMapper.convertValue(values,
				new TypeReference<HashMap<String, Object>>() {});
		encryptedFields.forEach(fieldEncryptionStatus -> {
			// PLAIN fields are left as they are.
			if (CredentialEncryptionType.ENCRYPTED.equals(fieldEncryptionStatus.getType())) {
				decryptFieldValue(decryptedValues, fieldEncryptionStatus.getField());
			}
		});

		return decryptedValues;
	}

	/**
	 * Decrypts first, then binds the map to the value class, for example JdbcCredentialValues.
	 */
	public <T> T getValues(final ProcessCredentialEntity entity, final Class<T> valuesClass) {
		final JavaType javaType = objectMapper.getTypeFactory().constructType(valuesClass);
		return objectMapper.convertValue(decrypt(entity), javaType);
	}

	public <T> T getValues(final ProcessCredentialCache cache, final Class<T> valuesClass) {
		final JavaType javaType = objectMapper.getTypeFactory().constructType(valuesClass);
		return objectMapper.convertValue(decrypt(cache), javaType);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getMapValues(final ProcessCredentialCache cache) {
		final MapType javaType = objectMapper.getTypeFactory().constructMapType(Map.class,
				String.class, Object.class);

		return (Map<String, Object>) objectMapper.convertValue(decrypt(cache), javaType);
	}

	@SneakyThrows
	private void encryptFieldValue(final Map<String, Object> values, final String field) {
		final String value = getValue(values, field);
		// A missing or null field stays null instead of being encrypted.
		final String encryptedValue = value == null ? null : aesEncryptor.encrypt(value);

		setValue(values, field, encryptedValue);
	}

	@SneakyThrows
	private void decryptFieldValue(final Map<String, Object> values, final String field) {
		final String value = getValue(values, field);
		final String decryptedValue = value == null ? null : aesEncryptor.decrypt(value);

		setValue(values, field, decryptedValue);
	}

	// A field path is either a top-level key or "parent.child", where child may be a list index in brackets
	@SuppressWarnings("unchecked")
	private String getValue(final Map<String, Object> values, final String field) {
		// Only the first two path parts are read. "password" is a top-level key, and
		// "options.user" reads key user from the map under options. When the child matches
		// Patterns.ARRAY_CACHE, a child such as "[2]" under hosts splits to "2]" at the bracket
		// and then to "2", giving list index 2.
		final var fieldLevels = field.split("\\.");
		final Object value;

		if (fieldLevels.length == 1) {
			value = values.get(field);
		} else if (Patterns.ARRAY_CACHE.matcher(fieldLevels[1]).find()) {
			value = ((List<String>) values.get(fieldLevels[0]))
					.get(Integer.parseInt(fieldLevels[1].split("\\[")[1].split("\\]")[0]));
		} else {
			value = ((Map<String, String>) values.get(fieldLevels[0])).get(fieldLevels[1]);
		}

		// The value found must be a String or null.
		return (String) value;
	}

	@SuppressWarnings("unchecked")
	private void setValue(final Map<String, Object> values, final String field, final String value) {
		final var fieldLevels = field.split("\\.");

		if (fieldLevels.length > 1) {
			// Unlike getValue, the list case is chosen by the parent's runtime type, not by the
			// pattern.
			if (values.get(fieldLevels[0]) instanceof List<?>) {
				final List<String> list = (List<String>) values.get(fieldLevels[0]);
				list.set(Integer.parseInt(fieldLevels[1].split("\\[")[1].split("\\]")[0]), value);
				return;
			}

			((Map<String, String>) values.get(fieldLevels[0])).put(fieldLevels[1], value);
		} else {
			values.put(field, value);
		}
	}
}
