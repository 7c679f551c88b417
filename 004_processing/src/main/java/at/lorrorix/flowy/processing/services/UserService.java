/*
 * Creates users with a registration token and mails it, issues API keys after a password check,
 * and answers lookups by email or role names. create saves the user, assigns roles through
 * UserRoleService and then sends the registration mail, all within one transaction. API keys are
 * set on the user only in encrypted form through AesEncryptor, while the plain key goes back to
 * the caller.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.components.MailSender;
import at.lorrorix.flowy.core.components.SystemEmailSenderManager;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.enums.SystemTemplate;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.models.EmailProperties;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.UserRoleService;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class UserService {

    private final PasswordEncoder passwordEncoder;
    private final UserRepository userRepository;
    private final MailSender mailSender;
    private final FrontendGlobalSettingManager frontendGlobalSettingManager;
    private final SystemEmailSenderManager systemEmailSenderManager;
    private final UserRoleService userRoleService;
    private final AesEncryptor aesEncryptor;
    private final UserRoleRepository userRoleRepository;

    /**
     * rolesNames must not be null; an empty set gives the new user only the SELF_REGISTERED role,
     * otherwise exactly the named roles are assigned.
     */
    public long create(final String name, final String email, final Set<String> rolesNames) {
        final var user = new UserEntity();
        user.setName(name);
        user.setEmail(email);
        // A random UUID serves as the registration token, with its creation time stored beside it.
        user.setRegisterToken(UUID.randomUUID().toString());
        user.setRegisterTokenCreatedOn(OffsetDateTime.now());
        userRepository.save(user);

        if (rolesNames.isEmpty()) {
            userRoleService.create(user, SystemRole.SELF_REGISTERED);
        } else {
            userRoleService.create(user, rolesNames);
        }

        // When no system mail sender is configured no mail is sent, but the user and roles are
        // still created.
        sendRegisterTokenEmail(user);

        return user.getId();
    }

    /**
     * Returns empty both for an unknown email and for a wrong password, so callers cannot tell the
     * two cases apart.
     */
    public Optional<String> generateApiKey(final String email, final String password) {
        final var userOptional = userRepository.findByEmail(email);
        if (userOptional.isPresent()) {
            final var user = userOptional.get();
            if (passwordEncoder.matches(password, user.getPassword())) {
                return Optional.of(
                    generateApiKey(user)
                );
            }
        }
        return Optional.empty();
    }

    public boolean existByEmail(final String email) {
        return userRepository.existsByEmail(email);
    }

    public List<Long> findUsersByRoles(final Set<String> rolesNames) {
        return userRoleRepository.findUsersByRoles(rolesNames);
    }

    @SneakyThrows
    private String generateApiKey(final UserEntity user) {
        final var apiKey = UUID.randomUUID().toString();
        user.setApiKey(aesEncryptor.encrypt(apiKey));
        return apiKey;
    }

    @SneakyThrows
    private void sendRegisterTokenEmail(final UserEntity user) {
        final var javaMailSenderOptional = systemEmailSenderManager.getMailSender();
        if (javaMailSenderOptional.isPresent()) {
            final var variables = new HashMap<String, Object>();
            variables.put("token",                  user.getRegisterToken());
            variables.put("flowy_username",   user.getName());

            final var emailProperties = new EmailProperties(user.getEmail(), "User registration",
                SystemTemplate.USER_REGISTRATION.name(),
                frontendGlobalSettingManager.getValues().getDefaultLocale(),
                variables);

            mailSender.send(javaMailSenderOptional.get(), emailProperties);
        }
    }
}
