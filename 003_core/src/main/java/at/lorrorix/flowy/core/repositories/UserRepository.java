/*
 * Looks up users by email, optionally filtered by status and with a write lock, and updates the
 * last-login time in bulk.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends BaseRepository<UserEntity> {

  Optional<UserEntity> findByEmail(String email);

  Optional<UserEntity> findByEmailAndStatus(String email, ActiveStatus status);

  /**
   * Locks the found row for writing until the transaction ends; query derivation ignores the
   * WithLock part of the name.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  Optional<UserEntity> findWithLockByEmailAndStatus(String email, ActiveStatus status);

  boolean existsByEmail(String email);

  @Modifying
  @Query("update UserEntity set lastLogin = current_timestamp, modifiedOn = current_timestamp where id = ?1")
  void updateLastLogin(long userId);
}
