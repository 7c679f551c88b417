/*
 * Exposes GET /static-resource, binding the request from query parameters and reading the optional
 * x-auth-token header, then returning whatever response or HttpException the service produces.
 */
package at.lorrorix.flowy.processing.statistic_resource;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import static lombok.AccessLevel.PRIVATE;

@RestController
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
class StaticResourcesController {

    StaticResourceService staticResourceService;

    @GetMapping("/static-resource")
    ResponseEntity<byte[]> handle(@Valid final StaticResourceGetRequest request, @RequestHeader(value = "x-auth-token", required = false) final String authToken) {
        return staticResourceService.getStaticResource(request, authToken);
    }

}
