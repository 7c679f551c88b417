/*
 * Serves GET /system/user/whoami, which describes the signed-in user. It resolves the security
 * principal to a stored user, either by email or by id, and loads that user's role assignments. It
 * returns both wrapped in a success FlowyResponse.
 */
package at.lorrorix.flowy.processing.user.controller;

import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.processing.user.response.UserDetailsResponse;
import at.lorrorix.flowy.processing.user.response.UserRoleResponse;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/user")
@RequiredArgsConstructor
public class WhoAmIController {

  private final UserRepository userRepository;

  private final UserRoleRepository userRoleRepository;

  @GetMapping("/whoami")
  @Transactional
  public ResponseEntity<FlowyResponse<UserDetailsResponse>> whoAmI() {
    final Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

    final UserEntity userEntity;
    // A String principal is looked up as an email and a Long as a user id; an unknown user gives
    // HttpBadRequestException.
    if (principal instanceof final String email) {
      userEntity = userRepository
        .findByEmail(email)
        .orElseThrow(() -> new HttpBadRequestException("User not found"));
    } else if (principal instanceof final Long userId) {
      userEntity = userRepository
        .findById(userId)
        .orElseThrow(() -> new HttpBadRequestException("User not found"));
    } else {
      // Any other principal type means the authentication set-up does not match this endpoint.
      throw new IllegalStateException("Invalid authentication principal");
    }

    // The transaction stays open while each role's linked role entity is read for its name below.
    final List<UserRoleEntity> userRoles = userRoleRepository.findByUserId(userEntity.getId());

    final UserDetailsResponse userDetailsResponse = new UserDetailsResponse(
      userEntity.getId(),
      userEntity.getName(),
      userEntity.getEmail(),
      userEntity.getCreatedOn(),
      userEntity.getModifiedOn(),
      userRoles
        .stream()
        .map(
          role ->
            new UserRoleResponse(role.getId(), role.getRole().getName(), role.getCreatedOn(), role.getModifiedOn())
        )
        .collect(Collectors.toList())
    );

    final FlowyResponse<UserDetailsResponse> response = new FlowyResponse<>(
      ResponseStatus.SUCCESS,
      HttpStatus.OK,
      "OK",
      userDetailsResponse
    );

    return ResponseEntity.ok(response);
  }
}
