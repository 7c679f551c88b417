/*
 * Spring Data repository behind the admin user feature. It offers derived lookups by email,
 * register token and id, two bulk JPQL updates, and two read queries that return projections.
 */
package at.lorrorix.flowy.admin.features.user;

import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.EditSessionType;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.projections.UserNameProj;
import at.lorrorix.flowy.core.projections.UserProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import jakarta.persistence.LockModeType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface UserAdminRepository extends BaseRepository<UserEntity> {

    /**
     * Takes a pessimistic write lock on the matched row, so it needs an active transaction, and
     * other writers to that user wait until it ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<UserEntity> findWithLockByEmail(String email);

    Optional<UserEntity> findByRegisterToken(String registerToken);

    Optional<UserNameProj> findUserNameById(long id);

    Optional<UserEntity> findByEmail(String email);

    /**
     * A bulk update goes around the persistence context, so a UserEntity already loaded for this
     * id keeps its old counters in memory until it is refreshed.
     */
    @Modifying
    @Query("""
            update UserEntity
            set failedLoginAttempts = 0, failedApiAttempts = 0, modifiedOn = current_timestamp
            where id = ?1
            """)
    void resetFailedAttempts(long userId);

    @Modifying
    @Query("""
            update UserEntity
            set mfaStartingDate = ?2, modifiedOn = current_timestamp
            where id = ?1
            """)
    void setMfaStartingDate(long userId, OffsetDateTime mfaStartingDate);

    @Query("""
            select u.name as name, u.email as email
            from UserEntity u
                     join EditSessionEntity es on u.id = es.user.id
            where es.resourceId = ?1
              and es.resourceType = ?2
              and es.modifiedOn > ?3
            """)
    List<UserProj> findForEditSessionByResourceIdAndResourceTypeAndModifiedOnAfter(
            long resourceId,
            EditSessionType resourceType,
            OffsetDateTime modifiedOn
    );

    /**
     * Ids of users without two-factor auth whose MFA starting date is null or not later than the
     * given instant.
     */
    @Query("""
            select u.id as id
            from UserEntity u
            where u.isTwoFactorAuthEnabled = false
              and (u.mfaStartingDate is null or u.mfaStartingDate <= ?1)
            """)
    List<IdProj> findForLogout(OffsetDateTime now);
}
