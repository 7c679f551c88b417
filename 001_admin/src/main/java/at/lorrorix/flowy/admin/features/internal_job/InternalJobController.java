/*
 * Serves read-only internal job data under /internal-job: a filtered, ordered page list and a
 * single lookup by id, both handled by the service.
 */
package at.lorrorix.flowy.admin.features.internal_job;

import at.lorrorix.flowy.admin.models.PageResponse;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/internal-job")
@RequiredArgsConstructor
class InternalJobController {
    private final InternalJobService internalJobService;

    /**
     * Query parameters bind to the request object and are validated before filtering.
     */
    @GetMapping
    PageResponse<InternalJob> getInternalJobs(@Valid final InternalJobRequest request) {
        return internalJobService.list(request);
    }

    /**
     * An unknown id surfaces as the service's not-found exception.
     */
    @GetMapping("/{id}")
    InternalJob getInternalJobById(@PathVariable final long id) {
        return internalJobService.findById(id);
    }
}
