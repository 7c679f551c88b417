/*
 * REST endpoints that keep the caller's edit session on a resource alive and end it. The user id
 * always comes from the authenticated principal, so a caller only creates, refreshes or removes
 * its own session. A POST upserts the session and returns the users currently editing the same
 * resource.
 */
package at.lorrorix.flowy.admin.features.edit_session;

import at.lorrorix.flowy.core.projections.UserProj;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping("/edit-session")
@AllArgsConstructor
final class EditSessionController {

	private final EditSessionService editSessionService;

	@PostMapping
	List<UserProj> upsertEditSession(@Valid @RequestBody final EditSessionRequest editSessionRequest, @AuthenticationPrincipal final long userId) {
		return editSessionService.upsert(editSessionRequest, userId);
	}

	@DeleteMapping
	void deleteEditSession(@Valid final EditSessionDeleteRequest request, @AuthenticationPrincipal final long userId) {
		editSessionService.delete(request, userId);
	}
}
