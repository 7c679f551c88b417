/*
 * Encrypts, decrypts or signs cached variables for a security step and writes the results back
 * into the cache. execute resolves one passphrase, then hands each target/source pair of the
 * step's variables to the AES or HMAC-SHA256 handler, chosen by the configured method. Both
 * handlers read the source from the event cache, build an output according to the step's action
 * and store it only when one was produced. The passphrase comes from the named credential, or from
 * the core security password when the credential has none.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.SecurityMethod;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.SecurityAction;
import at.lorrorix.flowy.core.models.credentials.values.SecurityCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.SecurityStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class SecurityStepExecutor implements StepExecutor<SecurityStepProperties> {

  private final StepsCache stepsCache;
  private final AesEncryptor aesEncryptor;
  private final ObjectMapper objectMapper;
  private final CredentialsManager credentialsManager;
  private final FlowyCoreProperties flowyCoreProperties;

  @Override
  public void execute(final StepArguments<SecurityStepProperties> stepArguments) {
    final SecurityStepProperties properties = stepArguments.getStep().getProperties();

    final var passphrase = getSecurityCredentials(stepArguments).getPassphrase();

    // Keys are the variables to write and values the variables to read. The method is checked per
    // entry, so an unsupported method only throws when the map has at least one entry.
    properties.getVariables().forEach((variableTo, variableFrom) -> {
      if (SecurityMethod.AES.equals(properties.getMethod())) {
        processAesMethod(stepArguments, variableFrom, variableTo, passphrase);
      } else if (SecurityMethod.HMAC_SHA256.equals(properties.getMethod())) {
        processHmacSha256Method(stepArguments, variableFrom, variableTo, passphrase);
      } else {
        throw new IllegalArgumentException("Security method %s is not supported".formatted(properties.getMethod()));
      }
    });
  }

  @Override
  public StepType getType() {
    return StepType.SECURITY;
  }

  @SneakyThrows
  public void processAesMethod(
      final StepArguments<SecurityStepProperties> stepArguments,
      final String variableFrom,
      final String variableTo,
      final String passphrase
  ) {
    final SecurityStepProperties properties = stepArguments.getStep().getProperties();

    final Object inputValue = stepsCache.safeGet(stepArguments.getEventEntity().getId(), variableFrom, Object.class);

    Object outputValue = null;
    // Encryption serializes the input to JSON first, and decryption parses the plaintext back as
    // JSON, so types survive a round trip. The string abc is encrypted as "abc" with quotes and
    // comes back as a String; a map comes back as a map.
    if (SecurityAction.ENCRYPT.equals(properties.getAction())) {
      final var json = objectMapper.writeValueAsString(inputValue);
      outputValue = aesEncryptor.encrypt(json, passphrase);
    } else if (SecurityAction.DECRYPT.equals(properties.getAction())) {
      final var decrypted = aesEncryptor.decrypt(inputValue.toString(), passphrase);
      outputValue = objectMapper.readValue(decrypted, Object.class);
    }

    // Any action other than ENCRYPT or DECRYPT leaves the output null, and the target variable is
    // then left unchanged.
    if (outputValue != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), variableTo, outputValue);
    }
  }

  @SneakyThrows
  public void processHmacSha256Method(
      final StepArguments<SecurityStepProperties> stepArguments,
      final String variableFrom,
      final String variableTo,
      final String passphrase
  ) {
    final SecurityStepProperties properties = stepArguments.getStep().getProperties();

    final Object inputValue = stepsCache.safeGet(stepArguments.getEventEntity().getId(), variableFrom, Object.class);

    Object outputValue = null;
    if (SecurityAction.ENCRYPT.equals(properties.getAction())) {
      // Strings are signed as they are and other values as their JSON, so the string abc is signed
      // over its three characters, not over the quoted JSON form.
      final String payload = inputValue instanceof String stringInputValue
          ? stringInputValue
          : objectMapper.writeValueAsString(inputValue);

      final SecretKeySpec keySpec = new SecretKeySpec(passphrase.getBytes(), "RAW");

      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(keySpec);

      final byte[] calculatedSignatureBytes = mac.doFinal(payload.getBytes());
      // The 32-byte HmacSHA256 digest is returned as a 44-character Base64 string.
      outputValue = Base64.getEncoder().encodeToString(calculatedSignatureBytes);
    } else if (SecurityAction.DECRYPT.equals(properties.getAction())) {
      // HMAC is one-way, so there is nothing to decrypt back.
      throw new IllegalArgumentException("Decryption is not supported");
    }

    if (outputValue != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), variableTo, outputValue);
    }
  }

  private SecurityCredentialValues getSecurityCredentials(final StepArguments<SecurityStepProperties> stepArguments) {
    final SecurityStepProperties properties = stepArguments.getStep().getProperties();

    final var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(),
        properties.getCredentialName(),
        String.class
    );

    // The step's credential name is resolved through the event cache. Without a result an empty
    // value object is used, and its passphrase is then filled from the core settings.
    final var securityCredentialValues = credentialName != null
        ? credentialsManager.getValues(credentialName, SecurityCredentialValues.class)
        : new SecurityCredentialValues();

    if (securityCredentialValues.getPassphrase() == null) {
      securityCredentialValues.setPassphrase(flowyCoreProperties.getSecurity().getPassword());
    }

    return securityCredentialValues;
  }

}
