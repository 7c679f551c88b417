/*
 * Authenticates users by email with either a password or an API key, then records the login and
 * opens a session whose string the caller gets back. API-key checks keep a per-user failure
 * counter that blocks further attempts once it reaches the user's allowed limit, and a correct key
 * resets it. Because the class is transactional, the counter update and the user lookup share one
 * transaction.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.components.FlowySessionRepository;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.repositories.UserRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
@Transactional
public class AuthCoreService {

    private final UserRepository userRepository;
    private final FlowySessionRepository<Session> flowySessionRepository;
    private final AesEncryptor aesEncryptor;
    private final PasswordEncoder passwordEncoder;


    /**
     * Empty when validation fails; otherwise the validated user id is passed to login, so a good
     * key both updates the last login and creates a session.
     */
    public Optional<String> loginByApiKey(final String email, final String apiKey) {
        return validateByApiKey(email, apiKey)
            .map(this::login);
    }


    /**
     * Only active users are looked up, and an unknown email and a wrong password both give an
     * empty result, so callers cannot tell them apart; password failures leave the API failure
     * counter unchanged.
     */
    public Optional<String> loginByPassword(final String email, final String password) {
        final Optional<UserEntity> userOptional = userRepository.findByEmailAndStatus(email, ActiveStatus.ACTIVE);

        if (userOptional.isPresent()) {
            final UserEntity userEntity = userOptional.get();

            if (passwordEncoder.matches(password, userEntity.getPassword())) {
                return Optional.of(login(userEntity.getId()));
            }
        }

        return Optional.empty();
    }


    /**
     * Returns the user id without creating a session. The checks run in this order: an active user
     * exists, a key is stored, the failure limit is not reached, and the decrypted key equals the
     * given one.
     */
    public Optional<Long> validateByApiKey(final String email,
                                           final String apiKey) {
        final Optional<UserEntity> userOptional = userRepository.findWithLockByEmailAndStatus(email, ActiveStatus.ACTIVE);

        if (userOptional.isEmpty()) {
            log.debug("User with [%s] email and active status was not found".formatted(email));
            return Optional.empty();
        }

        final UserEntity userEntity = userOptional.get();
        if (userEntity.getApiKey() == null) {
            log.debug("User with [%s] id does not have an api key".formatted(userEntity.getId()));
            return Optional.empty();
        }

        // Example: with 3 allowed attempts and 3 recorded failures, the request is refused here
        // before any decryption, so even the correct key is rejected and the counter stays at 3.
        if (userEntity.getFailedApiAttempts() >= userEntity.getAllowedApiAttempts()) {
            log.debug("User with [%s] id has too many failed api attempts".formatted(userEntity.getId()));
            return Optional.empty();
        }

        // The stored key is encrypted, so it is decrypted and compared as plain text; a null
        // apiKey makes equals throw.
        final String decodedApiKey = aesEncryptor.decrypt(userEntity.getApiKey());
        if (!apiKey.equals(decodedApiKey)) {
            log.debug("Api key for the user with [%s] id not equal to api key form table"
                .formatted(userEntity.getId()));
            this.increaseFailApiAttempts(userEntity);
            return Optional.empty();
        }

        log.debug("Basic authorization for the user with [%s] id was successful".formatted(userEntity.getId()));
        // A success clears earlier failures, so the limit counts only failures since the last good
        // key.
        this.resetFailedApiAttempts(userEntity);

        return Optional.of(userEntity.getId());
    }


    public String login(final long userId) {
        userRepository.updateLastLogin(userId);
        return flowySessionRepository.createSession(userId);
    }


    public void logout(final String sessionId) {
        flowySessionRepository.deleteBySessionId(sessionId);
    }


    public Optional<Long> getUserIdBySessionId(final String sessionId) {
        return flowySessionRepository.getUserIdBySessionId(sessionId);
    }


    /**
     * The principal must be a Long or the cast throws, and a context without authentication gives
     * a NullPointerException.
     */
    public long getCurrentUserId() {
        return (Long) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }


    private void increaseFailApiAttempts(final UserEntity userEntity) {
        userEntity.setFailedApiAttempts(
            userEntity.getFailedApiAttempts() + 1
        );
        userRepository.save(userEntity);
    }


    private void resetFailedApiAttempts(UserEntity userEntity) {
        userEntity.setFailedApiAttempts(0);
        userRepository.save(userEntity);
    }

}
