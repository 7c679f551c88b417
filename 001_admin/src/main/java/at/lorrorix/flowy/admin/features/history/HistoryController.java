/*
 * REST endpoints under /history that list, search and fetch history entries. Each handler receives
 * the authenticated principal as a long user id and passes it with its request data to
 * HistoryService, which does the work. The controller itself only routes and validates. Search
 * objects are bound from query parameters and checked with @Valid before the service sees them.
 * The OpenAPI doc marks every route as needing the X-Auth-Token scheme.
 */
package at.lorrorix.flowy.admin.features.history;

import at.lorrorix.flowy.admin.features.history.models.History;
import at.lorrorix.flowy.admin.features.history.models.HistoryDelete;
import at.lorrorix.flowy.admin.features.history.models.HistoryFull;
import at.lorrorix.flowy.admin.features.history.requests.DeleteHistorySearchRequest;
import at.lorrorix.flowy.admin.features.history.requests.HistorySearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequiredArgsConstructor
@RequestMapping("/history")
class HistoryController {

    private final HistoryService historyService;

    @GetMapping
    PageResponse<History> getHistories(
            @AuthenticationPrincipal final long userId,
            @Valid final HistorySearchRequest request
    ) {
        return historyService.list(userId, request);
    }

    /**
     * Deletion history page; its search fields are validated before they reach the service.
     */
    @GetMapping("/deletion")
    PageResponse<HistoryDelete> getDeleteHistories(
            @AuthenticationPrincipal final long userId,
            @Valid final DeleteHistorySearchRequest request
    ) {
        return historyService.getDeletions(userId, request);
    }

    @GetMapping("/{id}")
    HistoryFull getHistoryById(
            @AuthenticationPrincipal final long userId,
            @PathVariable final long id
    ) {
        return historyService.getHistoryById(userId, id);
    }

    /**
     * The service builds the whole response, headers included, and the body goes out as a byte
     * array.
     */
    @GetMapping("/{id}/download")
    ResponseEntity<byte[]> downloadHistoryFileById(
            @AuthenticationPrincipal final long userId,
            @PathVariable final long id
    ) {
        return historyService.downloadHistoryFileById(userId, id);
    }
}
