/*
 * Read-only REST endpoints under /process-step-log that return paged step logs, a single log's
 * cache, exception and debug log, and aggregated failures. Every handler passes the request or
 * path id, together with the authenticated user's id, to ProcessStepLogService and returns its
 * result directly.
 */
package at.lorrorix.flowy.admin.features.process_step_log;

import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepFailure;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLog;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogCache;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogDebugLog;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogException;
import at.lorrorix.flowy.admin.features.process_step_log.requests.ProcessStepLogSearchRequest;
import at.lorrorix.flowy.admin.features.process_step_log.requests.StrictSearchByDateRequest;
import at.lorrorix.flowy.admin.models.PageResponse;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
@RestController
@RequestMapping("/process-step-log")
final class ProcessStepLogController {

    private final ProcessStepLogService processStepLogService;


    @GetMapping
    PageResponse<ProcessStepLog> getProcessStepLogs(
        @Valid final ProcessStepLogSearchRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return processStepLogService.list(request, userId);
    }


    /**
     * The detail endpoints each address one log by path id; the user id comes from the security
     * principal, never from the request itself.
     */
    @GetMapping("/{id}/cache")
    ProcessStepLogCache getProcessStepLogCache(
        @PathVariable final long id,
        @AuthenticationPrincipal final Long userId
    ) {
        return processStepLogService.getCache(id, userId);
    }


    @GetMapping("/{id}/exception")
    ProcessStepLogException getProcessException(
        @PathVariable final long id,
        @AuthenticationPrincipal final Long userId
    ) {
        return processStepLogService.getException(id, userId);
    }


    @GetMapping("/{id}/debug-log")
    ProcessStepLogDebugLog getProcessStepLogDebugLog(
        @PathVariable final long id,
        @AuthenticationPrincipal final Long userId
    ) {
        return processStepLogService.getDebugLog(id, userId);
    }


    /**
     * Failures use their own StrictSearchByDateRequest rather than the general search request, and
     * the result is still wrapped in a PageResponse.
     */
    @GetMapping("/failures")
    PageResponse<ProcessStepFailure> getProcessStepFailures(
        @Valid final StrictSearchByDateRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return processStepLogService.getFailures(request, userId);
    }

}
