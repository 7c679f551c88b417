/*
 * Serves a GET endpoint under the X-Auth-Token security scheme that lists the names of every
 * charset the running JVM supports.
 */
package at.lorrorix.flowy.admin.features.encoding_type;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.nio.charset.Charset;
import java.util.Set;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
final class EncodingTypeController {
  @GetMapping("/encoding-type")
  Set<String> getEncodingTypes() {
    // availableCharsets returns a sorted map keyed by canonical name, so the names come back in
    // order and aliases are left out.
    return Charset.availableCharsets().keySet();
  }
}
