/*
 * Exposes a GET endpoint under /instance-statistic that returns a page of aggregated per-instance
 * CPU and memory figures, passing all work to the service.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.enums.SystemRole;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/instance-statistic")
@RequiredArgsConstructor
class InstanceStatisticController {
    private final InstanceStatisticService instanceStatisticService;

    /**
     * Restricted to the instance admin system role. The request's page number is one-based,
     * because the service subtracts one before querying.
     */
    @GetMapping
    @SystemRoles(roles = SystemRole.INSTANCE_ADMIN)
    PageResponse<AggregatedInstanceStatistic> getStatistic(@Valid final PageableRequest request) {
        return instanceStatisticService.list(request);
    }
}
