/*
 * REST endpoints under /instance: a light list of all instances, a paged name search and one
 * instance in detail. Each handler only delegates to InstanceService. The paged and detail
 * endpoints require the INSTANCE_ADMIN system role, while the light list carries no role
 * annotation.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.enums.SystemRole;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@AllArgsConstructor
@RequestMapping("/instance")
class InstanceController {
    private final InstanceService instanceService;

    /**
     * Returns every instance unpaged, with id, name and type only.
     */
    @GetMapping("/lite")
    List<InstanceLite> getInstances() {
        return instanceService.liteList();
    }

    @GetMapping
    @SystemRoles(roles = SystemRole.INSTANCE_ADMIN)
    PageResponse<Instance> getInstances(@Valid final SearchByNameRequest request) {
        return instanceService.list(request);
    }

    @GetMapping("/{id}")
    @SystemRoles(roles = SystemRole.INSTANCE_ADMIN)
    InstanceFull getInstanceById(@PathVariable final long id) {
        return instanceService.findById(id);
    }
}
