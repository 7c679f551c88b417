/*
 * Exposes POST /regex/test: it takes a body holding a pattern and a value, passes both to
 * RegexTestService, and wraps the boolean it returns in a RegexTest record.
 */
package at.lorrorix.flowy.admin.features.regex_test;

import at.lorrorix.flowy.core.services.RegexTestService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
final class RegexTestController {

  private final RegexTestService regexTestService;

  @PostMapping(value = "/regex/test")
  RegexTest regexTest(@Valid @RequestBody final RegexTestRequest regexTestRequest) {
    return new RegexTest(
        regexTestService.matches(regexTestRequest.getRegex(), regexTestRequest.getValue()));
  }
}
