/*
 * Maps users to roles: it checks whether a user holds a role by name, a set of names or a set of
 * ids, lists the users per role, and deletes by role or by user.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.custom.CustomUserRoleRepository;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface UserRoleRepository extends BaseRepository<UserRoleEntity>, CustomUserRoleRepository {

  /**
   * Counts the matching rows and turns the count into a boolean, so a user who has the role twice
   * still gives true.
   */
  @Query(
      """
      select case when count(r) > 0 then true else false end
      from UserRoleEntity r
      where r.user.id = ?1 and r.role.name = ?2
      """)
  boolean existsByUserIdAndRoleName(long userId, String roleName);

  @Query(
      """
      select case when count(r) > 0 then true else false end
      from UserRoleEntity r
      where r.user.id = ?1 and r.role.name in ?2
      """)
  boolean existsByUserIdAndRoleNames(long userId, Set<String> roleNames);

  List<UserRoleEntity> findByUserId(long userId);

  boolean existsByUserIdAndRoleIdIn(long userId, Set<Long> roleIds);

  /**
   * The distinct keyword returns each user id once, even when the user holds several of the roles.
   */
  @Query("select distinct ur.user.id from UserRoleEntity ur where ur.role.name in (?1)")
  List<Long> findUsersByRoles(Set<String> roleNames);

  /**
   * The native join to flowy_user returns the id and name of each user who holds the role.
   */
  @Query(
      value =
          """
      select u.id, u.name from user_role us inner join flowy_user u on u.id = us.user_id
      where us.role_id = ?1
      """,
      nativeQuery = true)
  List<IdNameProj> findUsersByRoleId(long roleId);

  void deleteByRoleId(long roleId);

  void deleteByUserId(long userId);
}
