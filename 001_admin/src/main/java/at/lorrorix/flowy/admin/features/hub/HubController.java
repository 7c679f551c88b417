/*
 * Maps the /hub REST endpoints onto HubService. Each handler passes its path variables, its
 * validated query or body object and the authenticated user id straight through, and returns the
 * service result unchanged. Module and review searches return plain maps built from the hub's
 * reply, shaped as in the documented examples with page meta and items. Download and update return
 * lists of import results.
 */
package at.lorrorix.flowy.admin.features.hub;

import at.lorrorix.flowy.admin.features.hub.requests.HubModuleSearchRequest;
import at.lorrorix.flowy.admin.features.hub.requests.HubRequest;
import at.lorrorix.flowy.admin.features.hub.requests.HubReviewCreateRequest;
import at.lorrorix.flowy.admin.features.hub.requests.HubReviewsSearchRequest;
import at.lorrorix.flowy.admin.models.ResourceImportResult;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Documents the X-Auth-Token scheme for every endpoint; where a handler needs the principal, it is
 * bound as a Long user id.
 */
@RequiredArgsConstructor
@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/hub")
final class HubController {

    private final HubService hubService;

    /**
     * Exports the local module and posts it to the hub. The module must already be linked for
     * UPLOAD with a credential name, or the service answers with a bad request.
     */
    @GetMapping("/upload-module/{moduleId}")
    void hubUploadModule(@PathVariable final long moduleId, @AuthenticationPrincipal final Long userId) {
        hubService.uploadModule(moduleId, userId);
    }

    @ApiResponse(responseCode = "200", content = @Content(examples = @ExampleObject("""
            {
              "meta": {
                "pageNumber": 1,
                "totalItems": 2,
                "totalPages": 1
              },
              "items": [
                {
                  "id": 3,
                  "name": "module",
                  "descriptions": [
                    {
                      "language": "en",
                      "description": "test"
                    }
                  ],
                  "is_contains_plugin": false
                },
                {
                  "id": 6,
                  "name": "module",
                  "descriptions": [],
                  "is_contains_plugin": true
                }
              ]
            }
        """)))
    @GetMapping("/modules")
    Map<String, Object> hubModuleSearch(@Valid final HubModuleSearchRequest request) {
        // The name filter is optional, while size and page are always forwarded.
        return hubService.modules(request);
    }

    /**
     * Reads one remote module by hub id with the credential given in the query; nothing is stored
     * locally.
     */
    @GetMapping("/module/{moduleId}")
    Map<String, Object> hubGetModule(@PathVariable final long moduleId, @Valid final HubRequest hubRequest) {
        return hubService.getModule(moduleId, hubRequest.getCredentialId());
    }

    /**
     * Imports a remote module, then links the local module of that name to this credential and
     * remote id for later updates.
     */
    @GetMapping("/download-module/{remoteModuleId}/credential/{credentialId}")
    List<ResourceImportResult> hubModuleDownload(@PathVariable final long remoteModuleId,
                                                 @PathVariable final long credentialId,
                                                 @AuthenticationPrincipal final Long userId) {
        return hubService.downloadModule(remoteModuleId, credentialId, userId);
    }

    /**
     * Re-imports a module that was downloaded before, finding it on the hub by its stored remote
     * id or else by its name.
     */
    @GetMapping("/update-module/{moduleId}")
    List<ResourceImportResult> hubModuleUpdate(@PathVariable final long moduleId, @AuthenticationPrincipal final Long userId) {
        return hubService.updateModule(moduleId, userId);
    }

    /**
     * The review's user id comes from the principal, not from the request body.
     */
    @PostMapping("/review")
    void hubReviewCreate(@Valid @RequestBody final HubReviewCreateRequest request, @AuthenticationPrincipal final Long userId) {
        hubService.createReview(userId, request);
    }

    @ApiResponse(responseCode = "200", content = @Content(examples = @ExampleObject("""
            {
              "meta": {
                "pageNumber": 1,
                "totalItems": 1,
                "totalPages": 1
              },
              "items": [
                {
                  "id": 1,
                  "body": "body",
                  "title": "title",
                  "rating": 1,
                  "module_id": 3,
                  "created_by": 1,
                  "created_on": "2022-04-28T13:37:38.437+00:00",
                  "modified_on": "2022-04-28T13:37:38.437+00:00"
                }
              ]
            }
        """)))
    @GetMapping("/review")
    Map<String, Object> hubReviewsSearch(@Valid final HubReviewsSearchRequest request) {
        // Reviews of one remote module, paged by the request's size and page.
        return hubService.reviews(request);
    }

}
