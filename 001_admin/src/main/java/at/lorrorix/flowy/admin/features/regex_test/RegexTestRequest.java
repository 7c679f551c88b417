/*
 * Body of POST /regex/test; @NotBlank rejects a null, empty or whitespace-only pattern or value
 * once @Valid triggers validation.
 */
package at.lorrorix.flowy.admin.features.regex_test;

import jakarta.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
final class RegexTestRequest {

  @NotBlank String regex;

  @NotBlank String value;
}
