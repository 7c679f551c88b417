/*
 * Implements the admin user operations: role-dependent listing, creation with a register token and
 * email, updates, status changes, API key generation, deletion of dependent rows, and session and
 * counter resets. The class is transactional, so entities loaded with findById are managed. Setter
 * changes in recreateRegisterToken, enable, disable and generateApiKey are therefore written at
 * commit without a save call. Role assignment goes through UserRoleService, and sessions are
 * removed through FlowySessionRepository.
 */
package at.lorrorix.flowy.admin.features.user;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.history.HistoryAdminRepository;
import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.features.role.RoleService;
import at.lorrorix.flowy.admin.features.user.models.User;
import at.lorrorix.flowy.admin.features.user.models.UserApiKey;
import at.lorrorix.flowy.admin.features.user.models.UserFull;
import at.lorrorix.flowy.admin.features.user_setting.UserSettingAdminRepository;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.admin.services.EmailService;
import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.components.FlowySessionRepository;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.entities.UserEntity_;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.projections.UserNameProj;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.UserRoleService;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static at.lorrorix.flowy.core.enums.ActiveStatus.ACTIVE;
import static at.lorrorix.flowy.core.enums.ActiveStatus.INACTIVE;
import static at.lorrorix.flowy.core.enums.SystemRole.USER_CREATOR;
import static java.util.Objects.nonNull;

@Service
@Transactional
@RequiredArgsConstructor
class UserService {

    private static final String NOT_FOUND_MESSAGE = "User #%s was not found";

    /**
     * Grace period used at creation: the user's MFA date becomes now plus 14 days when the global
     * starting date is earlier than that.
     */
    private static final int WITHOUT_MFA_DAYS_FOR_USER = 14;

    private final UserAdminRepository userRepository;

    private final UserSettingAdminRepository userSettingRepository;

    private final HistoryAdminRepository historyRepository;

    private final UserRoleRepository userRoleRepository;

    private final RoleRepository roleRepository;

    private final UserRoleService userRoleService;

    private final RoleService roleService;

    private final PageRequestService pageRequestService;

    private final EmailService emailService;

    private final AesEncryptor aesEncryptor;

    private final AdminGlobalSettingManager globalSettingManager;

    private final FlowySessionRepository<Session> flowySessionRepository;

    /**
     * A caller holding USER_CREATOR passes a null id, so no id predicate applies. Any other caller
     * sees only their own row.
     */
    PageResponse<User> list(final long userId, final SearchByNameAndStatusRequest request) {
        final var pageRequest = pageRequestService.getPageRequest(User.class, request);
        final var specification =
                listSpecification(roleService.hasRoles(userId, Set.of(USER_CREATOR)) ? null : userId, request);
        return new PageResponse<>(userRepository.findAll(specification, pageRequest).map(User::new));
    }

    User create(final long currentUserId, final UserRequest request) {
        final var userEntity = new UserEntity();
        userEntity.setName(request.getName());
        userEntity.setStatus(request.getStatus());
        userEntity.setEmail(request.getEmail());
        userEntity.setRegisterToken(UUID.randomUUID().toString());
        userEntity.setRegisterTokenCreatedOn(OffsetDateTime.now());
        userEntity.setAllowedLoginAttempts(request.getAllowedLoginAttempts());
        userEntity.setAllowedApiAttempts(request.getAllowedApiAttempts());
        setMfaStartingDate(userEntity);
        final var userEntitySaved = userRepository.save(userEntity);
        // Roles are assigned after the save, and the list UserRoleService returns goes into the
        // response.
        final var roles = userRoleService.create(currentUserId, userEntity, request.getRoles());
        emailService.sendRegisterTokenEmail(userEntitySaved);
        return new User(userEntitySaved, roles);
    }

    /**
     * Unknown ids raise HttpNotFoundException with no message, unlike the existsById checks below,
     * which name the id.
     */
    void recreateRegisterToken(final long userId) {
        final var userEntity = userRepository
                .findById(userId)
                .orElseThrow(HttpNotFoundException::new);
        userEntity.setRegisterToken(UUID.randomUUID().toString());
        userEntity.setRegisterTokenCreatedOn(OffsetDateTime.now());
        userEntity.setFailedLoginAttempts(0);
        emailService.sendForgotPasswordEmail(userEntity);
    }

    /**
     * Overwrites name, status, email and both limits, and leaves the register token, API key and
     * MFA date untouched. Role handling is left to UserRoleService.update.
     */
    User update(final long currentUserId, final long id, final UserRequest request) {
        final var userEntity = userRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        userEntity.setName(request.getName());
        userEntity.setStatus(request.getStatus());
        userEntity.setEmail(request.getEmail());
        userEntity.setAllowedLoginAttempts(request.getAllowedLoginAttempts());
        userEntity.setAllowedApiAttempts(request.getAllowedApiAttempts());
        final var userEntitySaved = userRepository.save(userEntity);
        final var roles = userRoleService.update(currentUserId, userEntity, request.getRoles());
        return new User(userEntitySaved, roles);
    }

    UserFull findById(final long id) {
        final var userEntity = userRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        final var roles = roleRepository.findByUserId(id);
        return new UserFull(userEntity, roles);
    }

    User enable(final long id) {
        final var userEntity = userRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        userEntity.setStatus(ACTIVE);
        return new User(userEntity);
    }

    /**
     * Besides setting INACTIVE, deletes the user's stored sessions by user id.
     */
    User disable(final long id) {
        final var userEntity = userRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        userEntity.setStatus(INACTIVE);
        flowySessionRepository.deleteByUserId(id);
        return new User(userEntity);
    }

    /**
     * Resetting failed API attempts lets the new key start with a zero counter.
     */
    UserApiKey generateApiKey(final long id) {
        final var userEntity = userRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        userEntity.setFailedApiAttempts(0);
        return new UserApiKey(generateApiKey(userEntity));
    }

    UserNameProj findUserNameById(final long id) {
        return userRepository.findUserNameById(id).orElseThrow(HttpNotFoundException::new);
    }

    void delete(final long id) {

        // The existence check turns an unknown id into an HttpNotFoundException that names the id,
        // instead of deletes that silently affect nothing.
        if (!userRepository.existsById(id)) {
            throw new HttpNotFoundException(NOT_FOUND_MESSAGE.formatted(id));
        }

        // Dependent rows go first: user roles and settings are deleted and history references are
        // cleared before the user row is removed, so nothing points at a deleted user.
        userRoleRepository.deleteByUserId(id);
        userSettingRepository.deleteByUserId(id);
        historyRepository.unsetUserByUserId(id);
        userRepository.deleteById(id);
    }

    void deleteSessions(final long id) {

        if (!userRepository.existsById(id)) {
            throw new HttpNotFoundException(NOT_FOUND_MESSAGE.formatted(id));
        }

        flowySessionRepository.deleteByUserId(id);
    }

    void resetFailedAttempts(final long userId) {

        if (!userRepository.existsById(userId)) {
            throw new HttpNotFoundException(NOT_FOUND_MESSAGE.formatted(userId));
        }

        // Zeroes both the login and API counters in one update. recreateRegisterToken and
        // generateApiKey each reset only one of them.
        userRepository.resetFailedAttempts(userId);
    }

    @SuppressWarnings("ConstantConditions")
    void setMfaStartingDate(final long id, @NonNull final MfaStartingDateRequest request) {

        if (!userRepository.existsById(id)) {
            throw new HttpNotFoundException(NOT_FOUND_MESSAGE.formatted(id));
        }

        // Writes the date exactly as validated, and the query also stamps modifiedOn.
        userRepository.setMfaStartingDate(id, request.getMfaStartingDate());
    }

    /**
     * Returns the plain UUID and stores only aesEncryptor's output on the entity. SneakyThrows
     * lets checked exceptions from encrypt propagate undeclared.
     */
    @SneakyThrows
    private String generateApiKey(final UserEntity userEntity) {
        final var apiKey = UUID.randomUUID().toString();
        userEntity.setApiKey(aesEncryptor.encrypt(apiKey));
        return apiKey;
    }

    /**
     * ANDs optional predicates: exact status, case-insensitive substring on name, and exact id
     * when userId is non-null. With no predicates the conjunction matches every row. For example,
     * name "Ann" becomes %ann% against lower(name) and matches "Joanne".
     */
    private Specification<UserEntity> listSpecification(final Long userId, final SearchByNameAndStatusRequest request) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            if (nonNull(request.getStatus())) {
                predicates.add(criteriaBuilder.equal(root.get(UserEntity_.status), request.getStatus()));
            }

            if (nonNull(request.getName())) {
                predicates.add(criteriaBuilder.like(
                        criteriaBuilder.lower(root.get(UserEntity_.name)),
                        "%" + request.getName().toLowerCase() + "%"
                ));
            }

            if (nonNull(userId)) {
                predicates.add(criteriaBuilder.equal(root.get(BaseEntity_.id), userId));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Acts only when a global MFA starting date is set. If the global date is before now plus 14
     * days, the user gets that later date in UTC; otherwise the user's field is not touched. For
     * example, a global date 3 days out gives the user now+14 days, while one 30 days out changes
     * nothing.
     */
    private void setMfaStartingDate(@NonNull final UserEntity userEntity) {

        if (globalSettingManager.getValues().getMfa().getStartingDate() != null) {
            final var mfaDate = new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(WITHOUT_MFA_DAYS_FOR_USER));

            if (globalSettingManager.getValues().getMfa().getStartingDate().before(mfaDate)) {
                userEntity.setMfaStartingDate(mfaDate.toInstant().atOffset(ZoneOffset.UTC));
            }
        }
    }
}
