/*
 * Checks system roles by asking the user-role repository whether the user holds a role whose name
 * equals the enum constant's name.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RoleCoreService {

    private final UserRoleRepository userRoleRepository;


    public boolean hasRole(final long userId, final SystemRole role) {
        return userRoleRepository.existsByUserIdAndRoleName(userId, role.name());
    }

}
