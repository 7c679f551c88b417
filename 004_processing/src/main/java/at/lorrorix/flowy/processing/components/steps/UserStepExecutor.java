/*
 * Runs user-related workflow steps: execute picks one private handler from the step's action, and
 * each handler converts the step's loose fields into a typed fields class with the ObjectMapper.
 * Each handler reads its inputs from the StepsCache by event id and path, calls the user service,
 * a repository or the auth service, and writes the result back to the cache under the step's
 * target object. The cache is the only channel to later steps, so they see this result only by
 * reading the same target path. Most failures become stored values: 0 for a user id, an empty
 * string for keys and sessions, and null for a missing user or id. The exception is an
 * unconvertible user id, which throws.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.UserStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.user.CheckEmailAvailabilityUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.CreateUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.GenerateApiKeyUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.RolesStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.UserIdUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.ValidateApiKeyUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.ValidatePasswordUserStepFields;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.InvalidUserIdException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.UserService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Lombok generates a constructor over the six final fields, which Spring uses for constructor
 * injection of this bean.
 */
@Component
@AllArgsConstructor
public final class UserStepExecutor implements StepExecutor<UserStepProperties> {
    private static final Logger log = LoggerFactory.getLogger(UserStepExecutor.class);

    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;
    private final UserService userService;
    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final AuthCoreService authCoreService;

    @Override
    public void execute(final StepArguments<UserStepProperties> stepArguments) {

        var properties = stepArguments.getStep().getProperties();

        // An old-style switch statement over the action enum need not cover every constant, so an
        // action with no case here does nothing. A null action throws NullPointerException.
        switch (properties.getAction()) {
            case CREATE_USER -> createUser(stepArguments);
            case CHECK_EMAIL_AVAILABILITY -> checkEmailAvailability(stepArguments);
            case GENERATE_API_KEY -> generateApiKey(stepArguments);
            case VALIDATE_API_KEY -> validateApiKey(stepArguments);
            case VALIDATE_PASSWORD -> validatePassword(stepArguments);
            case GET_USER_DETAILS -> getUserDetails(stepArguments);
            case GET_USER_ROLES -> getUserRoles(stepArguments);
            case GET_USERS_BY_ROLES -> getUsersByRoles(stepArguments);
        }
    }

    @Override
    public StepType getType() {
        return StepType.USER;
    }

    private void createUser(final StepArguments<UserStepProperties> stepArguments) {

        final var properties = stepArguments.getStep().getProperties();
        // The converted fields hold cache paths, not values: name and email are looked up with
        // safeGet using these paths.
        final var createUserStepFields = objectMapper.convertValue(properties.getFields(), CreateUserStepFields.class);
        // Roles are resolved outside the try, so a failure while reading or splitting them
        // propagates instead of becoming user id 0.
        final Set<String> rolesNames = getRolesNames(stepArguments, createUserStepFields.getRoles());
        long userId;

        try {
            userId = userService.create(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), createUserStepFields.getName(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), createUserStepFields.getEmail(), String.class),
                rolesNames
            );
        } catch (final Exception exception) {
            // Any exception from creation is logged and swallowed. The stored user id becomes 0,
            // and the flow continues.
            log.error("Create user step exception", exception);
            userId = 0L;
        }

        // Runs on both success and failure, so the target always receives a value: the new id or
        // 0.
        stepsCache.set(stepArguments.getEventEntity().getId(), createUserStepFields.getTargetObject(), userId);
    }

    private void checkEmailAvailability(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var checkEmailAvailabilityUserStepFields = objectMapper.convertValue(properties.getFields(), CheckEmailAvailabilityUserStepFields.class);
        // The flag is the negation of existence: a stored true means no user with that email was
        // found.
        final var isAvailable = !userService.existByEmail(stepsCache.safeGet(stepArguments.getEventEntity().getId(), checkEmailAvailabilityUserStepFields.getEmail(), String.class));

        stepsCache.set(stepArguments.getEventEntity().getId(), checkEmailAvailabilityUserStepFields.getTargetObject(), isAvailable);
    }

    private void generateApiKey(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var generateApiKeyUserStepFields = objectMapper.convertValue(properties.getFields(), GenerateApiKeyUserStepFields.class);

        final var apiKeyOptional = userService.generateApiKey(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), generateApiKeyUserStepFields.getEmail(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), generateApiKeyUserStepFields.getPassword(), String.class)
        );

        // An empty Optional from the service is stored as an empty string, so the target is never
        // left unset.
        stepsCache.set(stepArguments.getEventEntity().getId(), generateApiKeyUserStepFields.getTargetObject(), apiKeyOptional.orElse(""));
    }

    private void validateApiKey(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var validateApiKeyUserStepFields = objectMapper.convertValue(properties.getFields(), ValidateApiKeyUserStepFields.class);

        // The session id returned for a matching email and API key is what gets stored; it is not
        // a boolean.
        final var sessionIdOptional = authCoreService.loginByApiKey(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), validateApiKeyUserStepFields.getEmail(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), validateApiKeyUserStepFields.getApiKey(), String.class)
        );

        // An empty Optional is stored as an empty string.
        stepsCache.set(stepArguments.getEventEntity().getId(), validateApiKeyUserStepFields.getTargetObject(), sessionIdOptional.orElse(""));
    }

    private void validatePassword(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var validatePasswordUserStepFields = objectMapper.convertValue(properties.getFields(), ValidatePasswordUserStepFields.class);
        // Same shape as API-key validation: the session id from a password login, or an empty
        // string when the Optional is empty.
        final var sessionIdOptional = authCoreService.loginByPassword(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), validatePasswordUserStepFields.getEmail(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), validatePasswordUserStepFields.getPassword(), String.class)
        );

        stepsCache.set(stepArguments.getEventEntity().getId(), validatePasswordUserStepFields.getTargetObject(), sessionIdOptional.orElse(""));
    }

    private void getUserDetails(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var userIdUserStepFields = objectMapper.convertValue(properties.getFields(), UserIdUserStepFields.class);

        // An empty Optional here means the cache held null at the path. A present value that is
        // not convertible already threw inside getUserId.
        final var userIdOptional = getUserId(stepArguments, userIdUserStepFields.getUserId());

        final var userOptional = userIdOptional.flatMap(userId -> userRepository.findById(userId)
                .map(user -> {
                    // Only these six user attributes are copied into a new map, so later steps
                    // never see other fields of the entity.
                    final var result = new HashMap<String, Object>();
                    result.put("id", user.getId());
                    result.put("name", user.getName());
                    result.put("email", user.getEmail());
                    result.put("status", user.getStatus());
                    result.put("createdOn", user.getCreatedOn());
                    result.put("modifiedOn", user.getModifiedOn());

                    return result;
                }));

        // Stores null when the cache had no id or the repository found no user, so later steps
        // cannot tell those two cases apart.
        stepsCache.set(stepArguments.getEventEntity().getId(), userIdUserStepFields.getTargetObject(), userOptional.orElse(null));
    }

    private void getUserRoles(final StepArguments<UserStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var userIdUserStepFields = objectMapper.convertValue(properties.getFields(), UserIdUserStepFields.class);
        final var userIdOptional = getUserId(stepArguments, userIdUserStepFields.getUserId());

        // Each role becomes a map of six attributes. With no user id the stored value is null. A
        // user with no roles gives an empty list, not null.
        final var roles = userIdOptional.map(userId -> roleRepository.findByUserId(userId).stream().map(r -> {
            final var result = new HashMap<String, Object>();
            result.put("id", r.getId());
            result.put("name", r.getName());
            result.put("createdOn", r.getCreatedOn());
            result.put("modifiedOn", r.getModifiedOn());
            result.put("isSystem", r.getIsSystem());
            result.put("isAssignableToUser", r.getIsAssignableToUser());

            return result;
        }).collect(Collectors.toList())).orElse(null);

        stepsCache.set(stepArguments.getEventEntity().getId(), userIdUserStepFields.getTargetObject(), roles);
    }

    private void getUsersByRoles(final StepArguments<UserStepProperties> stepArguments) {

        final var properties = stepArguments.getStep().getProperties();
        final var rolesStepFields = objectMapper.convertValue(properties.getFields(), RolesStepFields.class);

        // Roles accept the same path-or-list syntax as user creation.
        final var rolesNames = getRolesNames(stepArguments, rolesStepFields.getRoles());
        // The service result is stored unchanged.
        final var usersIds = userService.findUsersByRoles(rolesNames);

        stepsCache.set(stepArguments.getEventEntity().getId(), rolesStepFields.getTargetObject(), usersIds);
    }

    /**
     * Reads the raw cached value as Object and lets Jackson coerce it. For example, Integer 42 or
     * the string "42" both become 42L, while "abc" fails conversion and is rethrown as
     * InvalidUserIdException naming the path.
     */
    private Optional<Long> getUserId(final StepArguments<UserStepProperties> stepArguments, final String userIdPath) {
        final var userIdRaw = stepsCache.safeGet(stepArguments.getEventEntity().getId(), userIdPath, Object.class);

        if (userIdRaw == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(objectMapper.convertValue(userIdRaw, Long.class));
        } catch (final Exception e) {
            throw new InvalidUserIdException(userIdPath);
        }
    }

    // Roles are either a "$." path into the cache or a comma-separated list of names
    private Set<String> getRolesNames(final StepArguments<UserStepProperties> stepArguments, final String roles) {

        // A null or empty string skips both branches and yields an empty set.
        if (StringUtils.hasLength(roles)) {
            // For example, "$.roles" reads a list from the cache, while "admin, editor" is split
            // on commas and trimmed to ["admin", "editor"].
            final var rolesNames = roles.startsWith("$.")
                    ? stepsCache.safeGet(stepArguments.getEventEntity().getId(), roles, List.class)
                    : Arrays.stream(roles.split(",")).map(String::trim).toList();

            // Copying into a HashSet drops duplicates, so "admin, admin" gives {"admin"}, and the
            // order is not kept.
            return new HashSet<>(rolesNames);
        }

        return new HashSet<>();
    }
}
